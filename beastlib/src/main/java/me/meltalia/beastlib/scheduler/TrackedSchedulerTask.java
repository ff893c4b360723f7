/*
 * Tracks the lifecycle of one scheduled task, moving it from SCHEDULED through RUNNING and back,
 * or into a terminal state such as cancelled, completed, retired or rejected. Every state change
 * happens under the object's lock, while the platform cancellation and the terminal listener run
 * after the lock is released. The listener is notified by whichever call moves the handle from a
 * non-terminal state into a terminal one.
 */
package me.meltalia.beastlib.scheduler;

import me.meltalia.beastlib.api.scheduler.SchedulerTask;
import me.meltalia.beastlib.api.scheduler.SchedulerTaskState;

import org.bukkit.plugin.Plugin;

final class TrackedSchedulerTask implements SchedulerTask {

    /**
     * Called outside the lock, right after a transition into a terminal state.
     */
    interface TerminalListener {
        void onTerminal(TrackedSchedulerTask task);
    }

    private final Plugin owner;
    private final boolean repeating;
    private final TerminalListener terminalListener;

    /**
     * Volatile so getState can read it without taking the lock.
     */
    private volatile SchedulerTaskState state = SchedulerTaskState.SCHEDULED;
    /**
     * Set at most once by bindCancellation; guarded by this object's lock.
     */
    private Runnable cancellation;

    TrackedSchedulerTask(final Plugin owner, final boolean repeating, final TerminalListener terminalListener) {
        this.owner = owner;
        this.repeating = repeating;
        this.terminalListener = terminalListener;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isRepeating() {
        return repeating;
    }

    @Override
    public SchedulerTaskState getState() {
        return state;
    }

    /**
     * If no cancellation is bound yet, a later bindCancellation runs it because it sees CANCELLED.
     * Returns false when the handle is already terminal, and in that case it neither cancels nor
     * notifies.
     */
    @Override
    public boolean cancel() {
        final Runnable cancellationToRun;
        synchronized (this) {
            if (state.isTerminal()) {
                return false;
            }
            state = SchedulerTaskState.CANCELLED;
            cancellationToRun = cancellation;
        }
        runCancellation(cancellationToRun);
        notifyTerminal();
        return true;
    }

    /**
     * The first non-null binding wins, and later ones are ignored.
     */
    void bindCancellation(final Runnable platformCancellation) {
        if (platformCancellation == null) return;
        final boolean cancelImmediately;
        synchronized (this) {
            if (cancellation != null) {
                return;
            }
            cancellation = platformCancellation;
            cancelImmediately = state == SchedulerTaskState.CANCELLED;
        }
        if (cancelImmediately) {
            runCancellation(platformCancellation);
        }
    }

    /**
     * Does nothing once the handle is terminal; finishExecution runs even when the task throws,
     * and that exception still reaches the scheduler.
     */
    void execute(final Runnable task) {
        if (!beginExecution()) {
            return;
        }
        try {
            task.run();
        } finally {
            finishExecution();
        }
    }

    /**
     * Returns whether this call did the retiring, which retiredCallback uses to decide whether to
     * run the user callback.
     */
    boolean retire() {
        synchronized (this) {
            if (state.isTerminal()) {
                return false;
            }
            state = SchedulerTaskState.RETIRED;
        }
        notifyTerminal();
        return true;
    }

    void reject() {
        synchronized (this) {
            if (state.isTerminal()) {
                return;
            }
            state = SchedulerTaskState.REJECTED;
        }
        notifyTerminal();
    }

    private boolean beginExecution() {
        synchronized (this) {
            if (state.isTerminal()) {
                return false;
            }
            state = SchedulerTaskState.RUNNING;
            return true;
        }
    }

    /**
     * A repeating task goes back to SCHEDULED, a one-shot task becomes COMPLETED, and a cancel
     * that happened during the run leaves CANCELLED untouched.
     */
    private void finishExecution() {
        boolean terminal = false;
        synchronized (this) {
            if (state.isTerminal()) {
                return;
            }
            if (repeating) {
                state = SchedulerTaskState.SCHEDULED;
            } else {
                state = SchedulerTaskState.COMPLETED;
                terminal = true;
            }
        }
        if (terminal) {
            notifyTerminal();
        }
    }

    private void notifyTerminal() {
        if (terminalListener != null) {
            terminalListener.onTerminal(this);
        }
    }

    private static void runCancellation(final Runnable cancellation) {
        if (cancellation == null) return;
        try {
            cancellation.run();
        } catch (final RuntimeException | LinkageError ignored) {
            // The task is already marked terminal. Platform cancellation failures are isolated.
        }
    }
}
