/*
 * Abstracts per-thread storage of the decorated thread stack; the factory picks the implementation
 * by strategy, supports only JavaTLS and throws IllegalArgumentException for any other value.
 */
package com.sydalia.javaperf.lib.aggregator;

public abstract class ThreadStackLocal {
    public static ThreadStackLocal Factory(ThreadStackListener listener, ThreadLocalStrategy strategy, int maxDepth) {
        if (strategy == ThreadLocalStrategy.JavaTLS) {
            return new ThreadStackLocalJava(listener, maxDepth);
        } else {
            throw new IllegalArgumentException("ThreadLocalStrategy " + strategy + " not yet implemented");
        }
    }

    abstract public IThreadStack get();

    abstract public void set(IThreadStack threadStack);

    abstract public void clear();
}
