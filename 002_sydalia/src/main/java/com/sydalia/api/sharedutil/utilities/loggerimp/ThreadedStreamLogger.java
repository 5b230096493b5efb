/*
 * Replaces one trace overload of the parent stream logger with a synchronized version that writes
 * to standard error. It prints a bracketed header naming the context, level and thread, then the
 * object, then the throwable's stack trace.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.shared.util.logger.Level;

/**
 * This is thread safe version of the given com.sydalia.api.sharedutil.utilities.loggerimp.StreamLogger
 */
public class ThreadedStreamLogger extends StreamLogger {
    public ThreadedStreamLogger() {
         super();
    }

    public ThreadedStreamLogger(int levelThreshold, String context) {
        super(levelThreshold, context);
    }

    public synchronized void trace(String contextName, Level level, Throwable e, Object obj) {
        // No output is written when the parent's isOK check rejects this context and level.
        if (!isOK(contextName, level)) {
            return;
        }

        String msg = "[ Contex=" + contextName + ", Level=" + level + ", Thread=" + Thread.currentThread().getName() + " ]";
        System.err.println(msg);
        if (obj != null) {
            System.err.println(obj);
        }
        if (e != null) {
            e.printStackTrace(System.err);
        }
    }
}
