/*
 * Build channel that a plugin is classified under. UNKNOWN has no matching predicate and is the
 * channel the no-op checker reports.
 */
package me.meltalia.beastlib.api.update;

public enum UpdateBuildChannel {
    FREE,
    PREMIUM,
    INVALID,
    UNKNOWN;

    public boolean isPremium() {
        return this == PREMIUM;
    }

    public boolean isFree() {
        return this == FREE;
    }

    public boolean isInvalid() {
        return this == INVALID;
    }
}
