/*
 * Static facade that forwards each scheduling request to the implementation returned by
 * SchedulerServices.get(), passing the BeastLib instance as the owning plugin. Global, async,
 * entity-bound and region-bound variants each come in immediate, delayed and repeating forms. The
 * sync and scheduled names are aliases that route to the global or async methods. Any call throws
 * IllegalStateException while BeastLib.getInstance() still returns null.
 */
package me.meltalia.beastlib.utils;

import me.meltalia.beastlib.BeastLib;
import me.meltalia.beastlib.api.scheduler.SchedulerServices;
import me.meltalia.beastlib.api.scheduler.SchedulerTask;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class SchedulerHandler {

    /**
     * 1200 ticks, which is one minute at the nominal 20 ticks per second.
     */
    public static final long DEFAULT_DELAY_TICKS = 1200;

    /**
     * Holds only static members, so the constructor is private and never called.
     */
    private SchedulerHandler() {
    }

    public static SchedulerTask runGlobal(Runnable runnable) {
        return SchedulerServices.get().runGlobal(plugin(), runnable);
    }

    public static SchedulerTask runGlobalDelayed(Runnable runnable, long delayTicks) {
        return SchedulerServices.get().runGlobalDelayed(plugin(), runnable, delayTicks);
    }

    /**
     * Arguments pass through in this order: the wait before the first run, then the interval
     * between runs.
     */
    public static SchedulerTask runGlobalRepeating(Runnable runnable, long firstRunDelayTicks, long periodTicks) {
        return SchedulerServices.get().runGlobalRepeating(plugin(), runnable, firstRunDelayTicks, periodTicks);
    }

    public static SchedulerTask runAsync(Runnable runnable) {
        return SchedulerServices.get().runAsync(plugin(), runnable);
    }

    public static SchedulerTask runAsyncDelayed(Runnable runnable, long delayTicks) {
        return SchedulerServices.get().runAsyncDelayed(plugin(), runnable, delayTicks);
    }

    public static SchedulerTask runAsyncRepeating(Runnable runnable, long firstRunDelayTicks, long periodTicks) {
        return SchedulerServices.get().runAsyncRepeating(plugin(), runnable, firstRunDelayTicks, periodTicks);
    }

    /**
     * The entity goes to the service unchanged, so how the task is tied to that entity is up to
     * the service.
     */
    public static SchedulerTask runEntity(Entity entity, Runnable runnable) {
        return SchedulerServices.get().runEntity(plugin(), entity, runnable);
    }

    public static SchedulerTask runEntityDelayed(Entity entity, Runnable runnable, long delayTicks) {
        return SchedulerServices.get().runEntityDelayed(plugin(), entity, runnable, delayTicks);
    }

    public static SchedulerTask runEntityRepeating(Entity entity, Runnable runnable, long firstRunDelayTicks, long periodTicks) {
        return SchedulerServices.get().runEntityRepeating(plugin(), entity, runnable, firstRunDelayTicks, periodTicks);
    }

    /**
     * The location goes to the service unchanged, so the service decides which region the task
     * runs in.
     */
    public static SchedulerTask runRegion(Location location, Runnable runnable) {
        return SchedulerServices.get().runRegion(plugin(), location, runnable);
    }

    public static SchedulerTask runRegionDelayed(Location location, Runnable runnable, long delayTicks) {
        return SchedulerServices.get().runRegionDelayed(plugin(), location, runnable, delayTicks);
    }

    public static SchedulerTask runRegionRepeating(Location location, Runnable runnable, long firstRunDelayTicks, long periodTicks) {
        return SchedulerServices.get().runRegionRepeating(plugin(), location, runnable, firstRunDelayTicks, periodTicks);
    }

    /**
     * Here "sync" means the global scheduler, so this is the same call as runGlobal.
     */
    public static SchedulerTask runSync(Runnable runnable) {
        return runGlobal(runnable);
    }

    public static SchedulerTask runSyncDelayed(Runnable runnable, long delayTicks) {
        return runGlobalDelayed(runnable, delayTicks);
    }

    public static SchedulerTask runSyncScheduled(Runnable runnable, long firstRunDelayTicks, long periodTicks) {
        return runGlobalRepeating(runnable, firstRunDelayTicks, periodTicks);
    }

    /**
     * Same call as runAsyncRepeating, with the arguments in the same order.
     */
    public static SchedulerTask runAsyncScheduled(Runnable runnable, long firstRunDelayTicks, long periodTicks) {
        return runAsyncRepeating(runnable, firstRunDelayTicks, periodTicks);
    }

    /**
     * Looks up the instance on every call and never caches it, so a value set later is picked up.
     */
    private static Plugin plugin() {
        Plugin plugin = BeastLib.getInstance();
        if (plugin == null) {
            throw new IllegalStateException("BeastLib instance is not available yet.");
        }
        return plugin;
    }

}
