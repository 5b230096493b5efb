package com.sydalia.javaperf.metrics;

/**
 * Thrown by a metrics {@link Engine} and its connectors and metrics when a collection step
 * (initialize, fetch, collect, evaluate, destroy) fails. The message is the name of the failed step.
 */
public class CollectorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance
     * @param msg the diagnostic message
     */
    public CollectorException(String msg) {
        super(msg);
    }

    /**
     * Create a new instance
     * @param msg the diagnostic message
     * @param cause the failure that stopped the step
     */
    public CollectorException(String msg, Throwable cause) {
        // Keeps the failure as the cause, so its stack trace survives the wrapping.
        super(msg, cause);
    }
}
