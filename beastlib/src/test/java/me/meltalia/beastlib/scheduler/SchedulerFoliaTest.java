/*
 * Runs SchedulerHandler and the scheduler service on a Folia-style server, checking that tasks
 * finish, that entity tasks are retired when their player quits, and how repeat and async delays
 * are timed.
 */
package me.meltalia.beastlib.scheduler;

import static me.meltalia.beastlib.api.scheduler.SchedulerTaskState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import me.meltalia.beastlib.TestServer;
import me.meltalia.beastlib.api.scheduler.SchedulerServices;
import me.meltalia.beastlib.api.scheduler.SchedulerTask;
import me.meltalia.beastlib.utils.SchedulerHandler;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SchedulerFoliaTest {

    @Test
    void handlerRunsOnTheFoliaSchedulersAndRetiresTasksOfPlayersWhoQuit() {
        TestServer.beastLib();
        assertTrue(SchedulerServices.get().isFolia());
        Player fiona = TestServer.get().join("Fiona", false);
        AtomicInteger ran = new AtomicInteger();
        // Each of the four tasks increments once, so the count must reach exactly 4.
        SchedulerTask[] tasks = {
            SchedulerHandler.runSync(ran::incrementAndGet),
            SchedulerHandler.runGlobalDelayed(ran::incrementAndGet, 2),
            SchedulerHandler.runAsyncDelayed(ran::incrementAndGet, 1),
            SchedulerHandler.runEntity(fiona, ran::incrementAndGet)};
        for (SchedulerTask t : tasks) {
            assertTrue(TestServer.await(() -> t.getState() == COMPLETED));
        }
        assertEquals(4, ran.get());

        Player quinn = TestServer.get().join("Quinn", false);
        AtomicBoolean body = new AtomicBoolean(), retired = new AtomicBoolean();
        // Delayed 100 ticks, so the quit below happens before the body could run.
        SchedulerTask t = SchedulerServices.get().runEntityDelayed(TestServer.beastLib(), quinn,
                () -> body.set(true), 100, () -> retired.set(true));
        TestServer.get().quit("Quinn");
        // Retirement is checked at once after quit, so it must happen during quit itself; the
        // retire callback runs and the body never does.
        assertEquals(RETIRED, t.getState());
        assertTrue(retired.get());
        assertFalse(body.get());
        // Scheduling for a player who has already left returns a task that is retired from the
        // start.
        assertEquals(RETIRED, SchedulerHandler.runEntity(quinn, () -> body.set(true)).getState());
    }

    @Test
    void repeatingTaskWithFirstDelayZeroRunsAndAsyncDelaysAreTicksOfFiftyMillis() {
        TestServer.beastLib();
        AtomicInteger runs = new AtomicInteger();
        // A first delay of 0 must still run; with period 1 it should run at least twice.
        SchedulerTask repeating = SchedulerHandler.runGlobalRepeating(runs::incrementAndGet, 0, 1);
        assertTrue(TestServer.await(() -> runs.get() >= 2));
        // Cancelled so the task does not keep running into other tests.
        repeating.cancel();

        AtomicLong ranAt = new AtomicLong();
        long start = System.nanoTime();
        // 20 ticks at 50 ms each is 1000 ms.
        SchedulerHandler.runAsyncDelayed(() -> ranAt.set(System.nanoTime()), 20);
        assertTrue(TestServer.await(() -> ranAt.get() != 0));
        long millis = (ranAt.get() - start) / 1_000_000;
        // The lower bound allows for timer jitter below 1000 ms, and the upper bound for a slow
        // machine.
        assertTrue(millis >= 950 && millis < 3000, millis + " ms");
    }
}
