package me.meltalia.beastlib.utils;

/**
 * How much BUtils logs: a message is logged when its level's priority is at least the configured
 * one.
 */
public enum DebugLevel {
    LOWEST(0),
    MEDIUM(1);

    private final int priority;

    DebugLevel(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
