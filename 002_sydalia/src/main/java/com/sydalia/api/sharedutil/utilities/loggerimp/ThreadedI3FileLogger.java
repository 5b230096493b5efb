/*
 * Wraps both trace overloads of the parent file logger in methods synchronized on the logger
 * instance, so calls to them on one instance run one at a time. Before delegating, each call
 * appends a CRLF and the calling thread's name to the message.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.shared.util.logger.Level;

/**
 * This is thread safe version of the given com.sydalia.api.sharedutil.utilities.loggerimp.I3FileLogger
 */
public class ThreadedI3FileLogger extends I3FileLogger {

    public ThreadedI3FileLogger() {
        super();
    }

    public ThreadedI3FileLogger(String productCode,String installationCode,String technologyCode,String instanceName) {
        super(productCode, installationCode, technologyCode, instanceName);
    }

    public synchronized void trace(String context, Level level, String id, Object message, Object[] dumpableObjects) {
        // A null message becomes an empty string, so the thread line is still written. For
        // example, "done" from thread "main" becomes "done\r\nThread:main\r\n".
        String msg = ((message == null) ? "" : message.toString()) + "\r\n" + "Thread:" + Thread.currentThread().getName() + "\r\n";
        super.trace(context, level, id, msg, dumpableObjects);
    }

    public synchronized void trace(String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects) {
        String msg = ((message == null) ? "" : message.toString()) + "\r\n" + "Thread:" + Thread.currentThread().getName() + "\r\n";
        super.trace(context, level, id, msg, params, dumpableObjects);
    }
}
