package me.meltalia.beastlib.lib.xmaterials.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.ApiStatus;

/**
 * Can be used in {@link XMaterial} to indicate that a {@link XMaterial} has multiple changes that must be indicated.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
@Documented
@ApiStatus.Internal
public @interface XChanges {

    /**
     * An array of {@link me.meltalia.beastlib.lib.xmaterials.base.annotations.XChange} to indicate details on a {@link XMaterial}
     *
     * @return the {@link me.meltalia.beastlib.lib.xmaterials.XMaterial}'s changes
     */
    XChange[] value();

}
