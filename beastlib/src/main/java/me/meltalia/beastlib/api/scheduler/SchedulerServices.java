/*
 * Holds one process-wide SchedulerService in a volatile static field, so a service installed with
 * set is seen by every thread; get returns it or throws when none is installed, and clear removes
 * it.
 */
package me.meltalia.beastlib.api.scheduler;

/**
 * Static registry holding the active scheduler service.
 */
public final class SchedulerServices {

    private static volatile SchedulerService service;

    private SchedulerServices() {
    }

    public static SchedulerService get() {
        SchedulerService current = service;
        if (current == null) {
            throw new IllegalStateException("BeastLib scheduler is not available.");
        }
        return current;
    }

    /**
     * Unlike get, a service that has been set but then shut down counts as unavailable here.
     */
    public static boolean isAvailable() {
        SchedulerService current = service;
        return current != null && !current.isShutdown();
    }

    public static void set(SchedulerService schedulerService) {
        if (schedulerService == null) {
            throw new IllegalArgumentException("schedulerService cannot be null");
        }
        service = schedulerService;
    }

    public static void clear() {
        service = null;
    }
}
