package com.sydalia.javaperf.bootstrap.lib.trace;

/**
 * Receives the events of every {@link BootstrapTrace}; see
 * {@link BootstrapTrace#setBootstrapTraceHandler(BootstrapTraceHandler)}.
 */
public interface BootstrapTraceHandler {
    /**
     * The trace names its subsystem, so a handler can enable levels per subsystem.
     */
    boolean isBootstrapTraceLevelEnabled(BootstrapTrace trace, BootstrapTraceLevel level);

    void log(BootstrapTraceLevel level, BootstrapTrace trace, Object requestor, String message, Throwable cause,
             Object[] messageParameters);
}
