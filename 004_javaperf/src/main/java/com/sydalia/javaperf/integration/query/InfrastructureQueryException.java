package com.sydalia.javaperf.integration.query;

/**
 * A query to the i3 FocalPoint failed or returned results that could not be processed.
 */
public class InfrastructureQueryException extends Exception {

    public InfrastructureQueryException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as the communication error, as the cause.
     */
    public InfrastructureQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
