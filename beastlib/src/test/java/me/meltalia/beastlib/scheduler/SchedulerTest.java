/*
 * Tests BeastLib's scheduling on the shared TestServer. The SchedulerHandler helpers and the older
 * ScheduladHandler helpers must run work on or off the primary thread as asked and give BeastLib
 * as the task owner. TrackedSchedulerTask's state changes are driven by hand. The shared service
 * from SchedulerServices must refuse bad arguments and cancel a disabled plug-in's tasks. A
 * separately built PlatformSchedulerService must cancel and refuse work after shutdown. Tasks
 * finish on later ticks or other threads, so most checks poll with TestServer.await.
 */
package me.meltalia.beastlib.scheduler;

import static me.meltalia.beastlib.api.scheduler.SchedulerTaskState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.meltalia.beastlib.BeastLib;
import me.meltalia.beastlib.TestServer;
import me.meltalia.beastlib.api.scheduler.SchedulerService;
import me.meltalia.beastlib.api.scheduler.SchedulerServices;
import me.meltalia.beastlib.api.scheduler.SchedulerTask;
import me.meltalia.beastlib.utils.ScheduladHandler;
import me.meltalia.beastlib.utils.SchedulerHandler;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;

class SchedulerTest {
    /**
     * A no-op body for tests that look only at a task's state, not at its effect.
     */
    private static final Runnable NOTHING = () -> { };

    @Test
    void handlerRunsSyncAsyncAndRepeatingTasksUnderBeastLib() {
        BeastLib lib = TestServer.beastLib();
        CompletableFuture<Boolean> sync = new CompletableFuture<>(), async = new CompletableFuture<>();
        // Each future records isPrimaryThread from inside its task, so the joins below prove that
        // the delayed sync task ran on the primary thread and the async task did not.
        SchedulerTask s = SchedulerHandler.runSyncDelayed(() -> sync.complete(lib.getServer().isPrimaryThread()), 2);
        SchedulerTask a = SchedulerHandler.runAsync(() -> async.complete(lib.getServer().isPrimaryThread()));
        assertSame(lib, s.getOwner());
        assertTrue(TestServer.await(() -> s.getState() == COMPLETED && a.getState() == COMPLETED));
        assertTrue(sync.join());
        assertFalse(async.join());

        AtomicInteger runs = new AtomicInteger();
        // Waiting for at least two runs shows the task repeats, and between runs its state is
        // still SCHEDULED rather than COMPLETED.
        SchedulerTask r = SchedulerHandler.runSyncScheduled(runs::incrementAndGet, 1, 1);
        assertTrue(TestServer.await(() -> runs.get() >= 2));
        assertEquals(SCHEDULED, TestServer.get().sync(r::getState));
        // Cancelling and reading the count in one sync call leaves no gap in which another run
        // could land; a failed cancel yields -1, which the equality check below would reject.
        int seen = TestServer.get().sync(() -> r.cancel() ? runs.get() : -1);
        // Acts as a barrier: once this later task completes, a repeating task that was still live
        // would have run again, so an unchanged count proves the cancel held.
        SchedulerTask later = SchedulerHandler.runSyncDelayed(NOTHING, 3);
        assertTrue(TestServer.await(() -> later.getState() == COMPLETED));
        assertEquals(seen, runs.get());
        assertEquals(CANCELLED, r.getState());
    }

    @Test
    void olderStaticHelpersRunOnTheBukkitScheduler() throws Exception {
        BeastLib lib = TestServer.beastLib();
        CompletableFuture<Boolean> sync = new CompletableFuture<>(), async = new CompletableFuture<>();
        BukkitTask s = ScheduladHandler.runSync(() -> sync.complete(lib.getServer().isPrimaryThread()));
        ScheduladHandler.runAsyncDelayed(() -> async.complete(lib.getServer().isPrimaryThread()), 2);
        assertSame(lib, s.getOwner());
        assertTrue(sync.get(10, TimeUnit.SECONDS));
        assertFalse(async.get(10, TimeUnit.SECONDS));
    }

    @Test
    void trackedTaskStates() {
        // Each task that ends is added to this list. The final assertion shows each of the three
        // tasks is reported once, in order, even when early is cancelled and then rejected.
        List<TrackedSchedulerTask> ended = new ArrayList<>();
        AtomicInteger nativeCancels = new AtomicInteger();
        TrackedSchedulerTask early = new TrackedSchedulerTask(TestServer.beastLib(), false, ended::add);
        // A cancel before any native cancellation is bound succeeds without calling anything;
        // binding afterwards runs the callback at once, exactly once.
        assertTrue(early.cancel());
        assertEquals(0, nativeCancels.get());
        early.bindCancellation(nativeCancels::incrementAndGet);
        assertEquals(1, nativeCancels.get());
        // After a cancel, execute skips the body, a second cancel and retire return false, and
        // reject leaves the state CANCELLED.
        early.execute(() -> fail("cancelled task ran"));
        assertFalse(early.cancel());
        assertFalse(early.retire());
        early.reject();
        assertEquals(CANCELLED, early.getState());

        TrackedSchedulerTask repeating = new TrackedSchedulerTask(TestServer.beastLib(), true, ended::add);
        // A repeating task is RUNNING during its body and goes back to SCHEDULED afterwards;
        // retire then ends it as RETIRED.
        repeating.execute(() -> assertEquals(RUNNING, repeating.getState()));
        assertEquals(SCHEDULED, repeating.getState());
        assertTrue(repeating.retire());
        assertEquals(RETIRED, repeating.getState());

        TrackedSchedulerTask rejected = new TrackedSchedulerTask(TestServer.beastLib(), false, ended::add);
        rejected.reject();
        rejected.execute(() -> fail("rejected task ran"));
        assertEquals(REJECTED, rejected.getState());
        assertEquals(List.of(early, repeating, rejected), ended);
    }

    @Test
    void serviceChecksArguments() {
        SchedulerService s = SchedulerServices.get();
        BeastLib lib = TestServer.beastLib();
        // A delay of -1 and a repeating call with both timing arguments 0 are refused. So are a
        // null plug-in, runnable, entity or location, and a Location whose world is null.
        assertThrows(IllegalArgumentException.class, () -> s.runGlobalDelayed(lib, NOTHING, -1));
        assertThrows(IllegalArgumentException.class, () -> s.runAsyncRepeating(lib, NOTHING, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> s.runGlobal(null, NOTHING));
        assertThrows(IllegalArgumentException.class, () -> s.runAsync(lib, null));
        assertThrows(IllegalArgumentException.class, () -> s.runEntity(lib, null, NOTHING));
        assertThrows(IllegalArgumentException.class, () -> s.runRegion(lib, null, NOTHING));
        assertThrows(IllegalArgumentException.class, () -> s.runRegion(lib, new Location(null, 0, 0, 0), NOTHING));
    }

    @Test
    void disablingAPluginCancelsItsTasksAndItCannotScheduleMore() {
        SchedulerService s = SchedulerServices.get();
        JavaPlugin owner = TestServer.plugin("SchedOwner", TestServer.TestPlugin.class);
        // The long waits of 1000 keep these tasks pending when the owner is disabled.
        SchedulerTask delayed = s.runGlobalDelayed(owner, NOTHING, 1000);
        SchedulerTask repeating = s.runAsyncRepeating(owner, NOTHING, 1000, 1000);
        SchedulerTask other = SchedulerHandler.runSyncDelayed(NOTHING, 1000);
        TestServer.get().disablePlugin(owner);
        assertEquals(CANCELLED, delayed.getState());
        assertEquals(CANCELLED, repeating.getState());
        // Disabling SchedOwner leaves BeastLib's own task scheduled. The test cancels it so it
        // does not stay pending on the shared server.
        assertEquals(SCHEDULED, other.getState());
        other.cancel();
        assertThrows(IllegalStateException.class, () -> s.runGlobal(owner, NOTHING));
    }

    @Test
    void shutdownCancelsTasksAndRejectsNewOnes() {
        BeastLib lib = TestServer.beastLib();
        // A separate instance; it is started before use and cannot be started again after
        // shutdown.
        PlatformSchedulerService own = new PlatformSchedulerService(lib);
        own.start();
        SchedulerTask task = own.runGlobalDelayed(lib, NOTHING, 1000);
        own.shutdown();
        assertTrue(own.isShutdown());
        assertEquals(CANCELLED, task.getState());
        assertThrows(IllegalStateException.class, () -> own.runAsync(lib, NOTHING));
        assertThrows(IllegalStateException.class, own::start);
        // The shared service is still available, so shutting down this instance did not affect it.
        assertTrue(SchedulerServices.isAvailable());
    }
}
