package me.meltalia.beastlib.api.scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Common scheduler contract for Bukkit and Folia runtimes.
 *
 * <p>Timings are given in Minecraft ticks. Folia's asynchronous scheduler works
 * with time units, for which {@link #TICK_MILLIS} gives the length of one tick.
 */
public interface SchedulerService {

    /** Duration of one server tick in milliseconds for unit-based Folia APIs. */
    long TICK_MILLIS = 50L;

    /** @return {@code true} when running on a Folia-compatible server */
    boolean isFolia();

    /** @return {@code true} after this service was shut down */
    boolean isShutdown();

    /**
     * Runs the task on the global scheduler; delays and periods for all methods here are in ticks.
     */
    SchedulerTask runGlobal(Plugin owner, Runnable task);

    SchedulerTask runGlobalDelayed(Plugin owner, Runnable task, long delayTicks);

    SchedulerTask runGlobalRepeating(Plugin owner, Runnable task, long initialDelayTicks, long periodTicks);

    /**
     * Async variants also take ticks; a Folia backend converts them with TICK_MILLIS, so 20 ticks
     * become 1000 ms.
     */
    SchedulerTask runAsync(Plugin owner, Runnable task);

    SchedulerTask runAsyncDelayed(Plugin owner, Runnable task, long delayTicks);

    SchedulerTask runAsyncRepeating(Plugin owner, Runnable task, long initialDelayTicks, long periodTicks);

    /**
     * Schedules with no retired callback by passing null to the full overload.
     */
    default SchedulerTask runEntity(Plugin owner, Entity entity, Runnable task) {
        return runEntity(owner, entity, task, null);
    }

    /**
     * Runs the task on the entity's scheduler. The retired callback may be
     * {@code null}.
     */
    SchedulerTask runEntity(Plugin owner, Entity entity, Runnable task, Runnable retired);

    /**
     * Passes a null retired callback, so nothing runs if the entity is gone before the delay ends.
     */
    default SchedulerTask runEntityDelayed(Plugin owner, Entity entity, Runnable task, long delayTicks) {
        return runEntityDelayed(owner, entity, task, delayTicks, null);
    }

    SchedulerTask runEntityDelayed(Plugin owner, Entity entity, Runnable task, long delayTicks, Runnable retired);

    /**
     * Passes a null retired callback; only the four-argument-plus-retired overload can observe
     * retirement.
     */
    default SchedulerTask runEntityRepeating(Plugin owner, Entity entity, Runnable task,
                                             long initialDelayTicks, long periodTicks) {
        return runEntityRepeating(owner, entity, task, initialDelayTicks, periodTicks, null);
    }

    SchedulerTask runEntityRepeating(Plugin owner, Entity entity, Runnable task,
                                     long initialDelayTicks, long periodTicks, Runnable retired);

    /**
     * A player is scheduled exactly like any other entity; every runPlayer variant delegates to
     * the matching runEntity overload.
     */
    default SchedulerTask runPlayer(Plugin owner, Player player, Runnable task) {
        return runEntity(owner, player, task);
    }

    default SchedulerTask runPlayer(Plugin owner, Player player, Runnable task, Runnable retired) {
        return runEntity(owner, player, task, retired);
    }

    default SchedulerTask runPlayerDelayed(Plugin owner, Player player, Runnable task, long delayTicks) {
        return runEntityDelayed(owner, player, task, delayTicks);
    }

    default SchedulerTask runPlayerDelayed(Plugin owner, Player player, Runnable task,
                                           long delayTicks, Runnable retired) {
        return runEntityDelayed(owner, player, task, delayTicks, retired);
    }

    default SchedulerTask runPlayerRepeating(Plugin owner, Player player, Runnable task,
                                             long initialDelayTicks, long periodTicks) {
        return runEntityRepeating(owner, player, task, initialDelayTicks, periodTicks);
    }

    default SchedulerTask runPlayerRepeating(Plugin owner, Player player, Runnable task,
                                             long initialDelayTicks, long periodTicks, Runnable retired) {
        return runEntityRepeating(owner, player, task, initialDelayTicks, periodTicks, retired);
    }

    /**
     * Runs the task on whatever thread owns the region containing the location.
     */
    SchedulerTask runRegion(Plugin owner, Location location, Runnable task);

    SchedulerTask runRegionDelayed(Plugin owner, Location location, Runnable task, long delayTicks);

    SchedulerTask runRegionRepeating(Plugin owner, Location location, Runnable task,
                                     long initialDelayTicks, long periodTicks);

    /**
     * Alias of runRegion, kept as a second name for the same behaviour.
     */
    default SchedulerTask runAtLocation(Plugin owner, Location location, Runnable task) {
        return runRegion(owner, location, task);
    }

    default SchedulerTask runAtLocationDelayed(Plugin owner, Location location, Runnable task, long delayTicks) {
        return runRegionDelayed(owner, location, task, delayTicks);
    }

    default SchedulerTask runAtLocationRepeating(Plugin owner, Location location, Runnable task,
                                                 long initialDelayTicks, long periodTicks) {
        return runRegionRepeating(owner, location, task, initialDelayTicks, periodTicks);
    }

    /** Cancels pending and repeating tasks owned by a plugin where possible. */
    void cancelTasks(Plugin owner);

    /** Stops the service. */
    void shutdown();
}
