/*
 * Keeps a JVM-wide list of schedulers and prints each one's name and status, in the order they
 * were added.
 */
package com.sydalia.shared.util.scheduler;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * The schedulers created in this JVM, for status reports.
 */
class Schedulers {

    private static final LinkedList<Scheduler> m_schedulers = new LinkedList<Scheduler>();

    /**
     * Both methods lock the class, so an add cannot change the list while printStatus iterates
     * over it.
     */
    static synchronized void add(Scheduler scheduler) {
        m_schedulers.add(scheduler);
    }

    static synchronized void printStatus(PrintStream out) {
        for (Scheduler scheduler : m_schedulers) {
            out.println("scheduler (" + scheduler.getName() + ")");
            scheduler.printStatus(out);
        }
        out.flush();
    }
}
