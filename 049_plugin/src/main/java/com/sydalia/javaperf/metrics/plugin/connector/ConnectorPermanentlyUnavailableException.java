package com.sydalia.javaperf.metrics.plugin.connector;

import com.sydalia.javaperf.metrics.CollectorException;

/**
 * This exception is thrown by {@link Connector} when a fetch is requested
 * and a permanent error occurs.
 */
public class ConnectorPermanentlyUnavailableException
extends CollectorException
{

    /**
     * Fixed so serialized forms stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a ConnectorPermanentlyUnavailableException exception with
     * the specified diagnostic message.
     * @param msg the diagnostic message.
     */
    public ConnectorPermanentlyUnavailableException(String msg) {
        // Only a message is kept; no retry delay is carried, unlike the temporary variant.
        super(msg);
       
    }
}
