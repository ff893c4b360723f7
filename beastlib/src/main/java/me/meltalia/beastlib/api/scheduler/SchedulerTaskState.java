package me.meltalia.beastlib.api.scheduler;

/**
 * Task lifecycle states exposed by {@link SchedulerTask}.
 */
public enum SchedulerTaskState {
    SCHEDULED,
    RUNNING,
    COMPLETED,
    CANCELLED,
    RETIRED,
    REJECTED;

    /**
     * SCHEDULED and RUNNING are the only non-terminal states.
     */
    public boolean isTerminal() {
        return this == COMPLETED || this == CANCELLED || this == RETIRED || this == REJECTED;
    }
}
