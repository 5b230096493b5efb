package com.sydalia.javaperf.bootstrap.lib.trace;

/**
 * Traces the events of a bootstrap subsystem, before the trace plug-in is loaded. Every event goes
 * to the current handler: an {@link InitialBootstrapTraceHandler} that writes to standard error,
 * until a plug-in sets another one.
 */
public final class BootstrapTrace {

    /**
     * Create a bootstrap trace for a subsystem.
     * @param subsystem the class of the subsystem logging the events.
     * @return the trace of the subsystem.
     */
    public static BootstrapTrace getInstance(final Class subsystem) {
        // Each call makes a new trace that holds only the subsystem's class name.
        return new BootstrapTrace(subsystem.getName());
    }

    /**
     * Send the events of every bootstrap trace to the given handler from now on.
     */
    public static synchronized void setBootstrapTraceHandler(final BootstrapTraceHandler handler) {
        // Traces made earlier switch as well, since each event looks the handler up again.
        bootstrapTraceHandler = handler;
    }

    /**
     * The handler is made on first use, so that it reads the bootstrap properties once they exist.
     */
    private static synchronized BootstrapTraceHandler getBootstrapTraceHandler() {
        // When a handler is set before first use, the initial handler is never made.
        if (bootstrapTraceHandler == null) {
            bootstrapTraceHandler = new InitialBootstrapTraceHandler();
        }
        return bootstrapTraceHandler;
    }

    private BootstrapTrace(final String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public boolean isBootstrapTraceLevelEnabled(final BootstrapTraceLevel level) {
        // Asks the current handler, so the answer can change once another handler is set.
        return getBootstrapTraceHandler().isBootstrapTraceLevelEnabled(this, level);
    }

    public void log(BootstrapTraceLevel level, String message) {
        log(level, null, message, null, null);
    }

    public void log(BootstrapTraceLevel level, Object requestor, String message) {
        log(level, requestor, message, null, null);
    }

    public void log(BootstrapTraceLevel level, Object requestor, String message, Object parameter) {
        // The parameter is wrapped in a one-element array, so a null parameter becomes {null}, not
        // no parameters.
        log(level, requestor, message, null, new Object[]{parameter});
    }

    public void log(BootstrapTraceLevel level, String message, Object[] parameters) {
        log(level, null, message, null, parameters);
    }

    public void log(BootstrapTraceLevel level, Object requestor, String message, Object[] parameters) {
        log(level, requestor, message, null, parameters);
    }

    public void log(BootstrapTraceLevel level, String message, Throwable cause) {
        log(level, null, message, cause, null);
    }

    public void log(BootstrapTraceLevel level, Object requestor, String message, Throwable cause) {
        log(level, requestor, message, cause, null);
    }

    public void log(BootstrapTraceLevel level, String message, Throwable cause, Object parameter) {
        log(level, null, message, cause, new Object[]{parameter});
    }

    public void log(BootstrapTraceLevel level, Object requestor, String message, Throwable cause, Object parameter) {
        log(level, requestor, message, cause, new Object[]{parameter});
    }

    public void log(BootstrapTraceLevel level, String message, Throwable cause, Object[] parameters) {
        log(level, null, message, cause, parameters);
    }

    public void log(BootstrapTraceLevel level, Object requestor, String message, Throwable cause, Object[] parameters) {
        // Every overload ends here, with any missing requestor, cause or parameters passed as
        // null.
        getBootstrapTraceHandler().log(level, this, requestor, message, cause, parameters);
    }

    /**
     * Read and written only under the class lock.
     */
    private static BootstrapTraceHandler bootstrapTraceHandler;

    private final String subsystemName;
}
