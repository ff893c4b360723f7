package me.meltalia.beastlib.lib.xmaterials.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.ApiStatus;

/**
 * Can be used in {@link XMaterial} to indicate that a {@link XMaterial} has multiple fields that must be checked.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ApiStatus.Internal
public @interface XMerges {

    /**
     * An array of {@link XMerge} to indicate details on a {@link XMaterial} that might be available.
     *
     * @return the {@link XMaterial}'s merges
     */
    XMerge[] value();

}
