// Stand-in for the Folia API: a task of a Folia scheduler.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    CancelledState cancel();
    ExecutionState getExecutionState();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }
    enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }
}
