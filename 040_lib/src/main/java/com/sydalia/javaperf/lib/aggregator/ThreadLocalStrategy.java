package com.sydalia.javaperf.lib.aggregator;

/**
 * How thread stacks are kept per thread.
 */
public final class ThreadLocalStrategy {
    /** A java.lang.ThreadLocal. */
    public static final ThreadLocalStrategy JavaTLS = new ThreadLocalStrategy("JavaTLS");

    private final String name;

    /**
     * Private, so the constants declared here are the only instances and may be compared by
     * identity.
     */
    private ThreadLocalStrategy(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
