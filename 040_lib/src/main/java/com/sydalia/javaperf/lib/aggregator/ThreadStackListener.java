/*
 * Callbacks for registering a thread's stack and for removing it, optionally for one invocation
 * identifier.
 */
package com.sydalia.javaperf.lib.aggregator;

public interface ThreadStackListener {

    void addThreadStack(Thread thread, ThreadStack threadStack);

    void removeThreadStack(Thread thread);

    void removeThreadStack(Thread thread, long invocationIdentifier);

}
