package com.sydalia.javaperf.metrics.plugin.connector;

import com.sydalia.javaperf.metrics.CollectorException;

/**
 * This exception is thrown by {@link Connector} when a fetch is requested
 * and a temporary error occurs.
 */
public class ConnectorTemporarilyUnavailableException
extends CollectorException
{

    /**
     * Fixed so serialized forms stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;
    
    private long timeToSleep;
    
    /**
     * Constructs a ConnectorTemporarilyUnavailableException exception with
     * the specified diagnostic message and time to sleep.
     * @param diagnostic the diagnostic message.
     * @param timeToSleep time in milli to put the thread in sleep till the next attempt.
     */
    public ConnectorTemporarilyUnavailableException(String diagnostic, long timeToSleep) {
        super(diagnostic);
        // Stored as given in milliseconds; no range check, so zero or negative values reach the
        // caller unchanged.
        this.timeToSleep = timeToSleep;
    }

    /**
     * Returns the time to sleep in milliseconds.
     * @return the time to sleep in milliseconds.
     */
    public long getTimeToSleep() {
        return timeToSleep;
    }
}
