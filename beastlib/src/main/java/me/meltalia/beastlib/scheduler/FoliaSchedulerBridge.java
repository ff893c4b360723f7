/*
 * Detects Folia by probing for a marker class, then resolves Folia's global, region, async and
 * entity scheduler types and their methods by reflection once, in the constructor, so later calls
 * are plain Method.invoke calls. Each run method passes the owner, a Consumer task and its timings
 * straight to the matching Folia method and returns the scheduled-task object untyped, which keeps
 * this class loadable without Folia types on the classpath. cancellation wraps such an object in a
 * Runnable that calls its cancel method later. Every reflective call goes through invoke, which
 * rethrows the target's unchecked exceptions unchanged.
 */
package me.meltalia.beastlib.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Reflection bridge that keeps the public API loadable on Bukkit, Spigot, and
 * Paper servers while using Folia's region scheduler APIs when present.
 */
final class FoliaSchedulerBridge {

    private static final String FOLIA_SERVER_CLASS =
            "io.papermc.paper.threadedregions.RegionizedServer";
    /**
     * The trailing dot lets the simple type names below be appended directly.
     */
    private static final String SCHEDULER_PACKAGE =
            "io.papermc.paper.threadedregions.scheduler.";

    private final Object globalScheduler;
    private final Object regionScheduler;
    private final Object asyncScheduler;

    private final Method globalRun;
    private final Method globalRunDelayed;
    private final Method globalRunRepeating;
    private final Method regionRun;
    private final Method regionRunDelayed;
    private final Method regionRunRepeating;
    private final Method asyncRun;
    private final Method asyncRunDelayed;
    private final Method asyncRunRepeating;
    private final Method entityGetScheduler;
    private final Method entityRun;
    private final Method entityRunDelayed;
    private final Method entityRunRepeating;
    private final Method scheduledTaskCancel;

    /**
     * Returns false for a null server and for every lookup or linkage failure, so it can be called
     * on any platform without catching exceptions.
     */
    static boolean isFolia(Server server) {
        if (server == null) {
            return false;
        }
        try {
            // Passing false for initialize finds the class through the server's own class loader
            // without running its static initializer.
            Class.forName(FOLIA_SERVER_CLASS, false, server.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (LinkageError ignored) {
            return false;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Every lookup happens here, once; a missing class or method signature ends construction with
     * IllegalStateException, so no bridge exists with only some methods resolved.
     */
    FoliaSchedulerBridge(Server server) {
        try {
            ClassLoader loader = server.getClass().getClassLoader();
            Class<?> globalType = Class.forName(
                    SCHEDULER_PACKAGE + "GlobalRegionScheduler", false, loader);
            Class<?> regionType = Class.forName(
                    SCHEDULER_PACKAGE + "RegionScheduler", false, loader);
            Class<?> asyncType = Class.forName(
                    SCHEDULER_PACKAGE + "AsyncScheduler", false, loader);
            Class<?> entityType = Class.forName(
                    SCHEDULER_PACKAGE + "EntityScheduler", false, loader);
            Class<?> scheduledTaskType = Class.forName(
                    SCHEDULER_PACKAGE + "ScheduledTask", false, loader);

            // These getters are looked up on Bukkit's Server interface; where they are absent,
            // getMethod throws NoSuchMethodException, which the catch below turns into
            // IllegalStateException.
            Method getGlobal = Server.class.getMethod("getGlobalRegionScheduler");
            Method getRegion = Server.class.getMethod("getRegionScheduler");
            Method getAsync = Server.class.getMethod("getAsyncScheduler");

            // The scheduler instances are fetched once and reused for every call; errors raised by
            // invoke are unchecked and leave the constructor without being wrapped again.
            this.globalScheduler = invoke(getGlobal, server);
            this.regionScheduler = invoke(getRegion, server);
            this.asyncScheduler = invoke(getAsync, server);

            // Parameter types must match the Folia signatures exactly, or getMethod fails; the
            // task is a Consumer that receives the scheduled-task object.
            this.globalRun = globalType.getMethod("run", Plugin.class, Consumer.class);
            this.globalRunDelayed = globalType.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            this.globalRunRepeating = globalType.getMethod("runAtFixedRate", Plugin.class, Consumer.class,
                    long.class, long.class);

            this.regionRun = regionType.getMethod("run", Plugin.class, Location.class, Consumer.class);
            this.regionRunDelayed = regionType.getMethod("runDelayed", Plugin.class, Location.class, Consumer.class, long.class);
            this.regionRunRepeating = regionType.getMethod("runAtFixedRate", Plugin.class, Location.class,
                    Consumer.class, long.class, long.class);

            // The async scheduler counts time in units rather than ticks, so its delayed and
            // repeating variants take an extra TimeUnit parameter.
            this.asyncRun = asyncType.getMethod("runNow", Plugin.class, Consumer.class);
            this.asyncRunDelayed = asyncType.getMethod("runDelayed", Plugin.class, Consumer.class,
                    long.class, TimeUnit.class);
            this.asyncRunRepeating = asyncType.getMethod("runAtFixedRate", Plugin.class, Consumer.class,
                    long.class, long.class, TimeUnit.class);

            this.entityGetScheduler = Entity.class.getMethod("getScheduler");
            // The Runnable parameter is the retired callback, placed right after the task
            // consumer.
            this.entityRun = entityType.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            this.entityRunDelayed = entityType.getMethod("runDelayed", Plugin.class, Consumer.class,
                    Runnable.class, long.class);
            this.entityRunRepeating = entityType.getMethod("runAtFixedRate", Plugin.class, Consumer.class,
                    Runnable.class, long.class, long.class);
            this.scheduledTaskCancel = scheduledTaskType.getMethod("cancel");
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unsupported Folia scheduler API", exception);
        }
    }

    /**
     * Returns Folia's scheduled-task object as a plain Object, suitable for passing to
     * cancellation.
     */
    Object runGlobal(Plugin owner, Consumer<Object> task) {
        return invoke(globalRun, globalScheduler, owner, task);
    }

    Object runGlobalDelayed(Plugin owner, Consumer<Object> task, long delayTicks) {
        return invoke(globalRunDelayed, globalScheduler, owner, task, delayTicks);
    }

    Object runGlobalRepeating(Plugin owner, Consumer<Object> task, long initialDelayTicks, long periodTicks) {
        return invoke(globalRunRepeating, globalScheduler, owner, task, initialDelayTicks, periodTicks);
    }

    Object runRegion(Plugin owner, Location location, Consumer<Object> task) {
        return invoke(regionRun, regionScheduler, owner, location, task);
    }

    Object runRegionDelayed(Plugin owner, Location location, Consumer<Object> task, long delayTicks) {
        return invoke(regionRunDelayed, regionScheduler, owner, location, task, delayTicks);
    }

    Object runRegionRepeating(Plugin owner, Location location, Consumer<Object> task,
                              long initialDelayTicks, long periodTicks) {
        return invoke(regionRunRepeating, regionScheduler, owner, location, task,
                initialDelayTicks, periodTicks);
    }

    Object runAsync(Plugin owner, Consumer<Object> task) {
        return invoke(asyncRun, asyncScheduler, owner, task);
    }

    /**
     * These values are passed with TimeUnit.MILLISECONDS, so a 20-tick delay must arrive as 1000,
     * that is 20 ticks times the 50 ms in SchedulerService.TICK_MILLIS.
     */
    Object runAsyncDelayed(Plugin owner, Consumer<Object> task, long delayMillis) {
        return invoke(asyncRunDelayed, asyncScheduler, owner, task,
                delayMillis, TimeUnit.MILLISECONDS);
    }

    Object runAsyncRepeating(Plugin owner, Consumer<Object> task,
                             long initialDelayMillis, long periodMillis) {
        return invoke(asyncRunRepeating, asyncScheduler, owner, task,
                initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The scheduler is fetched from the entity on each call rather than cached, because each
     * entity has its own; the retired callback is passed through unchanged.
     */
    Object runEntity(Plugin owner, Entity entity, Consumer<Object> task, Runnable retired) {
        Object scheduler = invoke(entityGetScheduler, entity);
        return invoke(entityRun, scheduler, owner, task, retired);
    }

    /**
     * Here retired comes before delayTicks, unlike SchedulerService.runEntityDelayed where retired
     * is the last parameter.
     */
    Object runEntityDelayed(Plugin owner, Entity entity, Consumer<Object> task,
                            Runnable retired, long delayTicks) {
        Object scheduler = invoke(entityGetScheduler, entity);
        return invoke(entityRunDelayed, scheduler, owner, task, retired, delayTicks);
    }

    Object runEntityRepeating(Plugin owner, Entity entity, Consumer<Object> task,
                              Runnable retired, long initialDelayTicks, long periodTicks) {
        Object scheduler = invoke(entityGetScheduler, entity);
        return invoke(entityRunRepeating, scheduler, owner, task, retired, initialDelayTicks, periodTicks);
    }

    /**
     * A null scheduled task yields null rather than a no-op Runnable, so callers must check the
     * result before running it.
     */
    Runnable cancellation(Object scheduledTask) {
        if (scheduledTask == null) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                // The captured task is cancelled only when the Runnable runs, which lets callers
                // keep cancellation as a deferred action.
                invoke(scheduledTaskCancel, scheduledTask);
            }
        };
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            // The varargs array is handed to Method.invoke as the argument list; long values are
            // boxed on the way in and unboxed to match the primitive parameters.
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access Folia scheduler method " + method.getName(), exception);
        } catch (InvocationTargetException exception) {
            // Unwraps the target's exception so callers see Folia's own RuntimeException or Error
            // directly; only checked causes are wrapped, with the method name added for context.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Folia scheduler method failed: " + method.getName(), cause);
        }
    }
}
