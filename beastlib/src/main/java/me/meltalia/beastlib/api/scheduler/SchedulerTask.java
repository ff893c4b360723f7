package me.meltalia.beastlib.api.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Cancellable handle returned by the scheduler facade.
 */
public interface SchedulerTask {

    Plugin getOwner();

    boolean isRepeating();

    SchedulerTaskState getState();

    /**
     * Requests cancellation where the underlying scheduler supports it.
     *
     * @return {@code true} when cancellation was accepted by the backend
     */
    boolean cancel();

    /**
     * True only for CANCELLED, not for the other terminal states.
     */
    default boolean isCancelled() {
        return getState() == SchedulerTaskState.CANCELLED;
    }

    /**
     * True for any terminal state, including RETIRED and REJECTED.
     */
    default boolean isDone() {
        return getState().isTerminal();
    }
}
