package me.meltalia.beastlib.lib.xmaterials.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.ApiStatus;

/**
 * Can be used in {@link XMaterial} to indicate additional information about a {@link XMaterial}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
@Documented
@ApiStatus.Internal
public @interface XInfo {

    /**
     * Used to specify when a {@link XMaterial} was added
     *
     * @return Version number
     */
    String since();

    /**
     * Used to specify when a {@link XMaterial} was removed
     *
     * @return Version number
     */
    String removedSince() default "";

}
