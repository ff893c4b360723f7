/*
 * Static wrappers around the Bukkit scheduler that schedule every task under the current BeastLib
 * instance. The overloads without delays fill in DEFAULT_DELAY_TICKS for the delay, the period or
 * both.
 */
package me.meltalia.beastlib.utils;

import me.meltalia.beastlib.BeastLib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class ScheduladHandler {

    /**
     * 20 * 60 = 1200 ticks, which is one minute at the normal 20 ticks per second.
     */
    public static final long DEFAULT_DELAY_TICKS = 20 * 60;

    private ScheduladHandler() {
    }

    /**
     * Looked up on each call, so every scheduling method throws IllegalStateException until the
     * BeastLib instance exists.
     */
    private static Plugin plugin() {
        Plugin plugin = BeastLib.getInstance();
        if (plugin == null) {
            throw new IllegalStateException("BeastLib instance is not available yet.");
        }
        return plugin;
    }

    public static BukkitTask runSync(Runnable runnable) {
        return Bukkit.getScheduler().runTask(plugin(), runnable);
    }

    public static BukkitTask runAsync(Runnable runnable) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin(), runnable);
    }

    public static BukkitTask runSyncDelayed(Runnable runnable, long delay) {
        return Bukkit.getScheduler().runTaskLater(plugin(), runnable, delay);
    }

    public static BukkitTask runSyncDelayed(Runnable runnable) {
        return runSyncDelayed(runnable, DEFAULT_DELAY_TICKS);
    }

    public static BukkitTask runAsyncDelayed(Runnable runnable, long delay) {
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin(), runnable, delay);
    }

    public static BukkitTask runAsyncDelayed(Runnable runnable) {
        return runAsyncDelayed(runnable, DEFAULT_DELAY_TICKS);
    }

    /**
     * Runs on the main thread: first after firstRunDelay ticks, then every delay ticks until the
     * returned task is cancelled.
     */
    public static BukkitTask runSyncScheduled(Runnable runnable, long firstRunDelay, long delay) {
        return Bukkit.getScheduler().runTaskTimer(plugin(), runnable, firstRunDelay, delay);
    }

    /**
     * For example, passing delay 100 starts after 1200 ticks and then repeats every 100 ticks.
     */
    public static BukkitTask runSyncScheduled(Runnable runnable, long delay) {
        return runSyncScheduled(runnable, DEFAULT_DELAY_TICKS, delay);
    }

    public static BukkitTask runSyncScheduled(Runnable runnable) {
        return runSyncScheduled(runnable, DEFAULT_DELAY_TICKS, DEFAULT_DELAY_TICKS);
    }

    /**
     * Same timing as runSyncScheduled, but the task runs off the main thread.
     */
    public static BukkitTask runAsyncScheduled(Runnable runnable, long firstRunDelay, long delay) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin(), runnable, firstRunDelay, delay);
    }

    public static BukkitTask runAsyncScheduled(Runnable runnable, long delay) {
        return runAsyncScheduled(runnable, DEFAULT_DELAY_TICKS, delay);
    }

    public static BukkitTask runAsyncScheduled(Runnable runnable) {
        return runAsyncScheduled(runnable, DEFAULT_DELAY_TICKS, DEFAULT_DELAY_TICKS);
    }
}
