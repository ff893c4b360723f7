// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
