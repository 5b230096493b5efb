package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.CollectorException;

/**
 * Thrown when a connector or metric is used in the wrong life-cycle state: before its context
 * is set (or after destroy), or when its context is set a second time.
 */
public class LifeCycleException
extends CollectorException
{

    private static final long serialVersionUID = 1L;

    /**
     * @param msg the diagnostic key, such as "error.not.initialized".
     */
    public LifeCycleException(String msg) {
        // The key is passed up unchanged as the message.
        super(msg);
    }
}
