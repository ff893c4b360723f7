// Stand-in for the server: the main-thread tick loop (20 ticks a second), the Bukkit scheduler and the Folia schedulers.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask.CancelledState;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask.ExecutionState;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final ConcurrentSkipListMap<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Scheduler timer"));
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "Async task"));
    final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    StandInScheduler(StandInServer server) { this.server = server; }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- main thread ----

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick();
                next += TICK_NANOS;
                if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime();
                continue;
            }
            try {
                Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) if (job instanceof Future<?> f) f.cancel(false);
    }

    private void tick() {
        long now = ++tick;
        for (Task t : tasks.values()) {
            if (!t.sync || t.next > now) continue;
            if (t.period > 0) t.next = now + t.period;
            t.run();
        }
    }

    boolean isRunning() { return running; }

    /** Runs the callable on the main thread and waits for its result. */
    <T> T call(Callable<T> callable) {
        try {
            if (Thread.currentThread() == thread) return callable.call();
            if (!running) throw new IllegalStateException("The server is not running");
            FutureTask<T> f = new FutureTask<>(callable);
            jobs.add(f);
            if (!running && jobs.remove(f)) throw new IllegalStateException("The server is not running");
            return f.get();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException r) throw r;
            if (c instanceof Error err) throw err;
            throw new RuntimeException(c);
        } catch (CancellationException e) {
            throw new IllegalStateException("The server stopped", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void stop() {
        running = false;
        if (Thread.currentThread() != thread) {
            try { thread.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        tasks.clear();
        timer.shutdownNow();
        workers.shutdownNow();
    }

    // ---- tasks ----

    abstract class Task implements Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final boolean sync;
        final long period;
        final Object body;
        StandInPlayer entity;
        Runnable retired;
        volatile long next;
        volatile Future<?> future;
        ExecutionState state = ExecutionState.IDLE;

        Task(Plugin owner, boolean sync, long period, Object body) { this.owner = owner; this.sync = sync; this.period = period; this.body = body; }

        @Override @SuppressWarnings("unchecked")
        public void run() {
            if (entity != null && !entity.online) { retire(); return; }
            synchronized (this) {
                if (state != ExecutionState.IDLE) return;
                state = ExecutionState.RUNNING;
            }
            try {
                if (body instanceof Runnable r) r.run(); else ((Consumer<ScheduledTask>) body).accept((ScheduledTask) this);
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            }
            boolean done;
            synchronized (this) {
                state = state == ExecutionState.CANCELLED_RUNNING ? ExecutionState.CANCELLED : period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
                done = state != ExecutionState.IDLE;
            }
            if (done) remove();
        }

        private void remove() {
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }

        synchronized CancelledState doCancel() {
            switch (state) {
                case IDLE: state = ExecutionState.CANCELLED; remove(); return CancelledState.CANCELLED_BY_CALLER;
                case RUNNING: state = ExecutionState.CANCELLED_RUNNING; return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
                case CANCELLED_RUNNING: return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                case CANCELLED: return CancelledState.CANCELLED_ALREADY;
                default: return CancelledState.ALREADY_EXECUTED;
            }
        }

        /** The entity is gone: the task ends and its retired callback runs instead. */
        void retire() {
            synchronized (this) {
                if (state != ExecutionState.IDLE) return;
                state = ExecutionState.CANCELLED;
            }
            remove();
            if (retired != null) {
                try { retired.run(); } catch (Throwable t) {
                    server.getLogger().log(Level.WARNING, "Retired callback of task #" + id + " for " + owner.getDescription().getFullName() + " failed", t);
                }
            }
        }
    }

    final class BTask extends Task implements BukkitTask {
        BTask(Plugin owner, boolean sync, long period, Runnable body) { super(owner, sync, period, body); }
        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public synchronized boolean isCancelled() { return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING; }
        @Override public void cancel() { doCancel(); }
    }

    final class FTask extends Task implements ScheduledTask {
        FTask(Plugin owner, boolean sync, long period, Consumer<ScheduledTask> body) { super(owner, sync, period, body); }
        @Override public Plugin getOwningPlugin() { return owner; }
        @Override public CancelledState cancel() { return doCancel(); }
        @Override public synchronized ExecutionState getExecutionState() { return state; }
    }

    private static void check(Plugin plugin, Object task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    private <T extends Task> T addSync(T t, long delayTicks) {
        t.next = tick + Math.max(1, delayTicks);
        tasks.put(t.id, t);
        return t;
    }

    private <T extends Task> T addAsync(T t, long delay, long period, TimeUnit unit) {
        tasks.put(t.id, t);
        Runnable hand = () -> {
            try { workers.execute(t); } catch (RejectedExecutionException ignored) { }
        };
        try {
            t.future = period > 0 ? timer.scheduleAtFixedRate(hand, Math.max(0, delay), period, unit) : timer.schedule(hand, Math.max(0, delay), unit);
        } catch (RejectedExecutionException ignored) { }
        return t;
    }

    // ---- Bukkit scheduler ----

    private BTask bukkit(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        check(plugin, task);
        long p = period == 0 ? 1 : period < 0 ? -1 : period;
        return sync ? addSync(new BTask(plugin, true, p, task), delay)
                : addAsync(new BTask(plugin, false, p, task), delay * 50, p * 50, TimeUnit.MILLISECONDS);
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return bukkit(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return bukkit(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return bukkit(plugin, task, true, delay, period); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return bukkit(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return bukkit(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return bukkit(plugin, task, false, delay, period); }

    @Override public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.owner == plugin) t.doCancel();
    }

    /** Ends the player's entity tasks, running their retired callbacks. */
    void retire(StandInPlayer player) {
        for (Task t : tasks.values()) if (t.entity == player) t.retire();
    }

    // ---- Folia schedulers ----

    private FTask folia(Plugin plugin, Consumer<ScheduledTask> task, StandInPlayer entity, Runnable retired, long delay, long period) {
        check(plugin, task);
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (period != -1 && period < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        FTask t = new FTask(plugin, true, period, task);
        t.entity = entity;
        t.retired = retired;
        return addSync(t, delay);
    }

    private FTask foliaAsync(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        check(plugin, task);
        if (unit == null) throw new IllegalArgumentException("Unit cannot be null");
        if (delay < 0) throw new IllegalArgumentException("Delay may not be < 0");
        if (period != -1 && period < 1) throw new IllegalArgumentException("Period may not be <= 0");
        return addAsync(new FTask(plugin, false, period, task), delay, period, unit);
    }

    final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task) { return folia(p, task, null, null, 1, -1); }
        @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, long delay) { return folia(p, task, null, null, delay, -1); }
        @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, long delay, long period) { return folia(p, task, null, null, delay, period); }
    };

    final RegionScheduler region = new RegionScheduler() {
        private Location at(Location l) {
            if (l == null || l.getWorld() == null) throw new IllegalArgumentException("Location must have a world");
            return l;
        }
        // The location is only checked for a world and otherwise ignored: region tasks join the
        // same main-thread tick list as global ones, unlike Folia, which runs them on the thread
        // of the region that owns that location.
        @Override public ScheduledTask run(Plugin p, Location l, Consumer<ScheduledTask> task) { at(l); return folia(p, task, null, null, 1, -1); }
        @Override public ScheduledTask runDelayed(Plugin p, Location l, Consumer<ScheduledTask> task, long delay) { at(l); return folia(p, task, null, null, delay, -1); }
        @Override public ScheduledTask runAtFixedRate(Plugin p, Location l, Consumer<ScheduledTask> task, long delay, long period) { at(l); return folia(p, task, null, null, delay, period); }
    };

    final AsyncScheduler async = new AsyncScheduler() {
        @Override public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> task) { return foliaAsync(p, task, 0, -1, TimeUnit.MILLISECONDS); }
        @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, long delay, TimeUnit unit) { return foliaAsync(p, task, delay, -1, unit); }
        @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) { return foliaAsync(p, task, delay, period, unit); }
    };

    EntityScheduler entityScheduler(StandInPlayer player) {
        // Entity tasks also run on the one main thread, unlike Folia, which runs them on the
        // thread of the region holding the entity; here they follow the player only in being
        // retired once the player goes offline.
        return new EntityScheduler() {
            @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task, Runnable retired) { return runDelayed(p, task, retired, 1); }
            @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return runAtFixedRate0(p, task, retired, delay, -1);
            }
            @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
                return runAtFixedRate0(p, task, retired, delay, period);
            }
            private ScheduledTask runAtFixedRate0(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
                check(p, task);
                return player.online ? folia(p, task, player, retired, delay, period) : null;
            }
        };
    }
}
