/*
 * Schedules plugin work either on Folia's region-aware schedulers or on the Bukkit scheduler, with
 * the choice made once at construction, and gives each request a TrackedSchedulerTask handle. Each
 * run method checks its arguments and registers the handle under its owning plugin in a shared
 * concurrent map. It then submits a wrapper to the native scheduler and binds the native
 * cancellation back onto the handle. A handle removes itself from the map when it reaches a
 * terminal state, and cancelTasks, shutdown and plugin-disable events cancel whatever is still
 * tracked. start must be called to register the disable listener, and after shutdown new tasks are
 * refused.
 */
package me.meltalia.beastlib.scheduler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.meltalia.beastlib.api.scheduler.SchedulerService;
import me.meltalia.beastlib.api.scheduler.SchedulerTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Unified scheduler for BeastLib plugins.
 * <p>
 * This service selects Folia's native regional schedulers when available and
 * falls back to Bukkit's scheduler otherwise.
 */
public final class PlatformSchedulerService implements SchedulerService, Listener {

    /**
     * Plugin used to register this object as an event listener; it need not own any of the
     * scheduled tasks.
     */
    private final Plugin lifecycleOwner;
    /**
     * Fixed at construction, so every run method branches on this flag instead of detecting the
     * platform again.
     */
    private final boolean folia;
    /**
     * Null when Folia is not detected, so it is only dereferenced on the folia branches and in
     * helpers called from them.
     */
    private final FoliaSchedulerBridge foliaBridge;
    /**
     * Live handles per owner plugin; each value is a concurrent set, so a handle's terminal
     * listener can remove itself from a scheduler thread without taking this object's lock.
     */
    private final Map<Plugin, Set<TrackedSchedulerTask>> tasks = new ConcurrentHashMap<>();

    /**
     * Volatile because isShutdown reads it without the lock, while shutdown writes it under the
     * lock.
     */
    private volatile boolean shutdown;
    /**
     * Guarded by this object's lock and touched only by start and shutdown.
     */
    private boolean listenerRegistered;

    /**
     * Creates the scheduler service.
     *
     * @param lifecycleOwner Plugin responsible for internal listeners
     */
    public PlatformSchedulerService(final Plugin lifecycleOwner) {
        if (lifecycleOwner == null) {
            throw new IllegalArgumentException("lifecycleOwner cannot be null");
        }
        this.lifecycleOwner = lifecycleOwner;
        // Platform detection runs once here, and the bridge is created only when Folia is
        // detected.
        this.folia = FoliaSchedulerBridge.isFolia(lifecycleOwner.getServer());
        this.foliaBridge = folia ? new FoliaSchedulerBridge(lifecycleOwner.getServer()) : null;
    }

    /**
     * Enables lifecycle listeners.
     */
    public synchronized void start() {
        // A shut-down service cannot be restarted: shutdown has already unregistered the listener
        // and dropped all tracking.
        if (shutdown) {
            throw new IllegalStateException("Scheduler service has already shut down.");
        }
        // Makes repeated start calls harmless instead of registering the disable handler twice.
        if (!listenerRegistered) {
            lifecycleOwner.getServer().getPluginManager().registerEvents(this, lifecycleOwner);
            listenerRegistered = true;
        }
    }

    @Override
    public boolean isFolia() {
        return folia;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public SchedulerTask runGlobal(final Plugin owner, final Runnable task) {
        // The handle is tracked before submission, so a task that fires at once still finds itself
        // registered; if submission throws, schedulingFailure marks the handle rejected, which
        // removes it from tracking again.
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                // foliaConsumer binds the native task again when it runs; that binding is ignored
                // because bindCancellation keeps only the first non-null cancellation.
                bindFolia(handle, foliaBridge.runGlobal(owner, foliaConsumer(handle, task)));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTask(owner, wrapped(handle, task)));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "global task", exception);
        }
    }

    @Override
    public SchedulerTask runGlobalDelayed(final Plugin owner, final Runnable task, final long delayTicks) {
        requireDelay(delayTicks, "delayTicks");
        // A zero delay goes to the immediate variant, so runGlobalDelayed(p, r, 0) behaves exactly
        // like runGlobal(p, r); the native delayed call only ever sees positive delays.
        if (delayTicks == 0L) {
            return runGlobal(owner, task);
        }
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                bindFolia(handle, foliaBridge.runGlobalDelayed(
                        owner,
                        foliaConsumer(handle, task),
                        delayTicks));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskLater(owner, wrapped(handle, task), delayTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "delayed global task", exception);
        }
    }

    @Override
    public SchedulerTask runGlobalRepeating(final Plugin owner, final Runnable task,
                                            final long initialDelayTicks, final long periodTicks) {
        requireDelay(initialDelayTicks, "initialDelayTicks");
        requirePeriod(periodTicks);
        final TrackedSchedulerTask handle = createTask(owner, task, true);
        try {
            // On Folia a zero initial delay is raised to one tick by foliaInitialDelay, while the
            // Bukkit branch passes the initial delay unchanged.
            if (folia) {
                bindFolia(handle, foliaBridge.runGlobalRepeating(
                        owner,
                        foliaConsumer(handle, task),
                        foliaInitialDelay(initialDelayTicks),
                        periodTicks));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskTimer(
                        owner,
                        wrapped(handle, task),
                        initialDelayTicks,
                        periodTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "repeating global task", exception);
        }
    }

    @Override
    public SchedulerTask runAsync(final Plugin owner, final Runnable task) {
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                bindFolia(handle, foliaBridge.runAsync(owner, foliaConsumer(handle, task)));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskAsynchronously(
                        owner,
                        wrapped(handle, task)));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "asynchronous task", exception);
        }
    }

    @Override
    public SchedulerTask runAsyncDelayed(final Plugin owner, final Runnable task, final long delayTicks) {
        requireDelay(delayTicks, "delayTicks");
        if (delayTicks == 0L) {
            return runAsync(owner, task);
        }
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                // The Folia async path takes milliseconds, so the delay is converted; for example,
                // 40 ticks become 40 * TICK_MILLIS.
                bindFolia(handle, foliaBridge.runAsyncDelayed(
                        owner,
                        foliaConsumer(handle, task),
                        ticksToMillis(delayTicks)));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskLaterAsynchronously(
                        owner,
                        wrapped(handle, task),
                        delayTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "delayed asynchronous task", exception);
        }
    }

    @Override
    public SchedulerTask runAsyncRepeating(final Plugin owner, final Runnable task,
                                           final long initialDelayTicks, final long periodTicks) {
        requireDelay(initialDelayTicks, "initialDelayTicks");
        requirePeriod(periodTicks);
        final TrackedSchedulerTask handle = createTask(owner, task, true);
        try {
            if (folia) {
                // Both values are converted to milliseconds after a zero initial delay is raised
                // to one tick, so arguments 0 and 20 become TICK_MILLIS and 20 * TICK_MILLIS.
                bindFolia(handle, foliaBridge.runAsyncRepeating(
                        owner,
                        foliaConsumer(handle, task),
                        ticksToMillis(foliaInitialDelay(initialDelayTicks)),
                        ticksToMillis(periodTicks)));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskTimerAsynchronously(
                        owner,
                        wrapped(handle, task),
                        initialDelayTicks,
                        periodTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "repeating asynchronous task", exception);
        }
    }

    @Override
    public SchedulerTask runEntity(final Plugin owner, final Entity entity,
                                   final Runnable task, final Runnable retired) {
        // The entity is checked before createTask, so a null entity never leaves a tracked handle
        // behind.
        requireEntity(entity);
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                // The entity call can yield null instead of a native task; bindEntityResult then
                // retires the handle instead of binding a cancellation.
                final Object nativeTask = foliaBridge.runEntity(
                        owner,
                        entity,
                        foliaConsumer(handle, task),
                        retiredCallback(handle, retired));
                bindEntityResult(handle, nativeTask);
            } else {
                // Without Folia there is no per-entity scheduler: the task runs on the main server
                // thread, and the retired callback is never passed on or invoked.
                bindBukkit(handle, Bukkit.getScheduler().runTask(owner, wrapped(handle, task)));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "entity task", exception);
        }
    }

    @Override
    public SchedulerTask runEntityDelayed(final Plugin owner, final Entity entity, final Runnable task,
                                          final long delayTicks, final Runnable retired) {
        requireEntity(entity);
        requireDelay(delayTicks, "delayTicks");
        if (delayTicks == 0L) {
            return runEntity(owner, entity, task, retired);
        }
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                final Object nativeTask = foliaBridge.runEntityDelayed(
                        owner,
                        entity,
                        foliaConsumer(handle, task),
                        retiredCallback(handle, retired),
                        delayTicks);
                bindEntityResult(handle, nativeTask);
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskLater(owner, wrapped(handle, task), delayTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "delayed entity task", exception);
        }
    }

    @Override
    public SchedulerTask runEntityRepeating(final Plugin owner, final Entity entity, final Runnable task,
                                            final long initialDelayTicks, final long periodTicks,
                                            final Runnable retired) {
        requireEntity(entity);
        requireDelay(initialDelayTicks, "initialDelayTicks");
        requirePeriod(periodTicks);
        final TrackedSchedulerTask handle = createTask(owner, task, true);
        try {
            if (folia) {
                final Object nativeTask = foliaBridge.runEntityRepeating(
                        owner,
                        entity,
                        foliaConsumer(handle, task),
                        retiredCallback(handle, retired),
                        foliaInitialDelay(initialDelayTicks),
                        periodTicks);
                bindEntityResult(handle, nativeTask);
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskTimer(
                        owner,
                        wrapped(handle, task),
                        initialDelayTicks,
                        periodTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "repeating entity task", exception);
        }
    }

    @Override
    public SchedulerTask runRegion(final Plugin owner, final Location location, final Runnable task) {
        // The location is validated and cloned, so later changes the caller makes to its Location
        // do not move the target region.
        final Location target = requireLocation(location);
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                bindFolia(handle, foliaBridge.runRegion(owner, target, foliaConsumer(handle, task)));
            } else {
                // On Bukkit the location is ignored and the task runs on the main thread like a
                // global task.
                bindBukkit(handle, Bukkit.getScheduler().runTask(owner, wrapped(handle, task)));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "region task", exception);
        }
    }

    @Override
    public SchedulerTask runRegionDelayed(final Plugin owner, final Location location,
                                          final Runnable task, final long delayTicks) {
        final Location target = requireLocation(location);
        requireDelay(delayTicks, "delayTicks");
        if (delayTicks == 0L) {
            // Passes the already cloned target, which runRegion validates and clones once more.
            return runRegion(owner, target, task);
        }
        final TrackedSchedulerTask handle = createTask(owner, task, false);
        try {
            if (folia) {
                bindFolia(handle, foliaBridge.runRegionDelayed(
                        owner,
                        target,
                        foliaConsumer(handle, task),
                        delayTicks));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskLater(owner, wrapped(handle, task), delayTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "delayed region task", exception);
        }
    }

    @Override
    public SchedulerTask runRegionRepeating(final Plugin owner, final Location location, final Runnable task,
                                            final long initialDelayTicks, final long periodTicks) {
        final Location target = requireLocation(location);
        requireDelay(initialDelayTicks, "initialDelayTicks");
        requirePeriod(periodTicks);
        final TrackedSchedulerTask handle = createTask(owner, task, true);
        try {
            if (folia) {
                bindFolia(handle, foliaBridge.runRegionRepeating(
                        owner,
                        target,
                        foliaConsumer(handle, task),
                        foliaInitialDelay(initialDelayTicks),
                        periodTicks));
            } else {
                bindBukkit(handle, Bukkit.getScheduler().runTaskTimer(
                        owner,
                        wrapped(handle, task),
                        initialDelayTicks,
                        periodTicks));
            }
            return handle;
        } catch (final RuntimeException exception) {
            throw schedulingFailure(handle, "repeating region task", exception);
        }
    }

    @Override
    public synchronized void cancelTasks(final Plugin owner) {
        if (owner == null) return;
        // Detaching the set first means tasks scheduled for this owner afterwards get a fresh set
        // instead of being swept up with the old ones.
        final Set<TrackedSchedulerTask> ownedTasks = tasks.remove(owner);
        if (ownedTasks == null) {
            return;
        }
        // Iterates over a snapshot because each successful cancel fires the terminal listener,
        // which removes that handle from this same set.
        for (final TrackedSchedulerTask task : ownedTasks.toArray(new TrackedSchedulerTask[0])) {
            task.cancel();
        }
        // The set is already detached from the map, so clearing it only drops any references left
        // in it.
        ownedTasks.clear();
    }

    @Override
    public synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        // Set first, under the lock, so any createTask call that runs after this point is refused.
        shutdown = true;
        if (listenerRegistered) {
            HandlerList.unregisterAll(this);
            listenerRegistered = false;
        }
        // Snapshot of the owners because cancelTasks removes each key from the map during the
        // loop.
        for (final Plugin owner : tasks.keySet().toArray(new Plugin[0])) {
            cancelTasks(owner);
        }
        // Leaves the map empty no matter what the loop removed.
        tasks.clear();
    }

    /**
     * Fires for every plugin being disabled, not just lifecycleOwner, and cancels that plugin's
     * tracked tasks; cancelTasks returns quietly for plugins with none.
     */
    @EventHandler
    public void onPluginDisable(final PluginDisableEvent event) {
        cancelTasks(event.getPlugin());
    }

    /**
     * Shares the lock with cancelTasks and shutdown, so a handle is never added to a set that one
     * of them is detaching. Null arguments, a disabled owner and a shut-down service are all
     * refused before anything is tracked.
     */
    private synchronized TrackedSchedulerTask createTask(final Plugin owner, final Runnable task,
                                                         final boolean repeating) {
        if (owner == null) {
            throw new IllegalArgumentException("owner cannot be null");
        }
        if (task == null) {
            throw new IllegalArgumentException("task cannot be null");
        }
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Task owner " + owner.getName() + " is not enabled.");
        }
        if (shutdown) {
            throw new IllegalStateException("BeastLib scheduler has shut down.");
        }

        // The get followed by putIfAbsent keeps exactly one set per owner, even though onTerminal
        // and other readers use the map without this lock.
        Set<TrackedSchedulerTask> ownedTasks = tasks.get(owner);
        if (ownedTasks == null) {
            final Set<TrackedSchedulerTask> created = Collections.newSetFromMap(
                    new ConcurrentHashMap<TrackedSchedulerTask, Boolean>());
            final Set<TrackedSchedulerTask> existing = tasks.putIfAbsent(owner, created);
            ownedTasks = existing == null ? created : existing;
        }

        final Set<TrackedSchedulerTask> taskSet = ownedTasks;
        // The listener captures this owner's set, so a handle removes itself from the set it was
        // added to, even after cancelTasks has detached that set from the map.
        final TrackedSchedulerTask handle = new TrackedSchedulerTask(owner, repeating,
                new TrackedSchedulerTask.TerminalListener() {
                    @Override
                    public void onTerminal(final TrackedSchedulerTask terminalTask) {
                        taskSet.remove(terminalTask);
                    }
                });
        ownedTasks.add(handle);

        // Checked again after registration: if shutdown is set, the handle is cancelled, which
        // also removes it from tracking, and the call still fails.
        if (shutdown) {
            handle.cancel();
            throw new IllegalStateException("BeastLib scheduler has shut down.");
        }
        return handle;
    }

    /**
     * Binds the native task that Folia hands in before running the body, so the handle can cancel
     * it even if the task starts before the scheduling call has returned and bound it.
     */
    private Consumer<Object> foliaConsumer(final TrackedSchedulerTask handle, final Runnable task) {
        return new Consumer<Object>() {
            @Override
            public void accept(final Object nativeTask) {
                bindFolia(handle, nativeTask);
                handle.execute(task);
            }
        };
    }

    /**
     * Wraps the retired hook passed to Folia. The handle is retired first, and the user callback
     * runs only if that call changed the state, so a handle that is already terminal never
     * triggers it. A throwing callback is logged to the owner's logger instead of propagating.
     */
    private Runnable retiredCallback(final TrackedSchedulerTask handle, final Runnable callback) {
        return new Runnable() {
            @Override
            public void run() {
                if (!handle.retire() || callback == null) {
                    return;
                }
                try {
                    callback.run();
                } catch (final Throwable throwable) {
                    handle.getOwner().getLogger().log(
                            Level.SEVERE,
                            "Entity scheduler retired callback failed.",
                            throwable);
                }
            }
        };
    }

    /**
     * A null native result retires the handle at once, which removes it from tracking; the caller
     * still returns that handle.
     */
    private void bindEntityResult(final TrackedSchedulerTask handle, final Object nativeTask) {
        if (nativeTask == null) {
            handle.retire();
            return;
        }
        bindFolia(handle, nativeTask);
    }

    /**
     * The bridge supplies the Runnable that cancels the Folia task; if it returns null,
     * bindCancellation leaves the handle unbound.
     */
    private void bindFolia(final TrackedSchedulerTask handle, final Object nativeTask) {
        handle.bindCancellation(foliaBridge.cancellation(nativeTask));
    }

    private static void bindBukkit(final TrackedSchedulerTask handle, final BukkitTask nativeTask) {
        handle.bindCancellation(new Runnable() {
            @Override
            public void run() {
                nativeTask.cancel();
            }
        });
    }

    /**
     * Every Bukkit firing, including each repeat, goes through execute, which skips the body once
     * the handle is terminal.
     */
    private static Runnable wrapped(final TrackedSchedulerTask handle, final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                handle.execute(task);
            }
        };
    }

    /**
     * Marks the handle rejected, which removes it from tracking, and returns the wrapped exception
     * so each caller can end with a single throw.
     */
    private static IllegalStateException schedulingFailure(final TrackedSchedulerTask handle,
                                                           final String description,
                                                           final RuntimeException cause) {
        handle.reject();
        return new IllegalStateException("Could not schedule " + description + '.', cause);
    }

    private static void requireEntity(final Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity cannot be null");
        }
    }

    private static Location requireLocation(final Location location) {
        if (location == null) {
            throw new IllegalArgumentException("location cannot be null");
        }
        if (location.getWorld() == null) {
            throw new IllegalArgumentException("location must have a world");
        }
        return location.clone();
    }

    /**
     * Zero is allowed: the delayed methods route it to the immediate variant, and the repeating
     * methods pass it on.
     */
    private static void requireDelay(final long delayTicks, final String name) {
        if (delayTicks < 0L) {
            throw new IllegalArgumentException(name + " cannot be negative");
        }
    }

    private static void requirePeriod(final long periodTicks) {
        // Periods must be at least one tick; zero and negative values throw.
        if (periodTicks <= 0L) {
            throw new IllegalArgumentException("periodTicks must be greater than zero");
        }
    }

    /**
     * Folia never receives a zero initial delay: 0 becomes 1, and any positive value passes
     * through, so 5 stays 5.
     */
    private static long foliaInitialDelay(final long initialDelayTicks) {
        return initialDelayTicks == 0L ? 1L : initialDelayTicks;
    }

    private static long ticksToMillis(final long ticks) {
        // Saturates instead of overflowing: any tick count above Long.MAX_VALUE / TICK_MILLIS maps
        // to Long.MAX_VALUE; otherwise the plain product is returned.
        if (ticks > Long.MAX_VALUE / TICK_MILLIS) {
            return Long.MAX_VALUE;
        }
        return ticks * TICK_MILLIS;
    }
}
