package com.sydalia.javaperf.j2c.listener;

import com.sydalia.shared.util.communication.ServerClassDataInterface;

import org.jdom.Document;

/**
 * The interface should be implemented by all the different command processors.
 *
 */
public interface NotifierCommandProcessor {
    
    /**
     * An exception thrown here is turned into an error response by CollectorNotifier.
     */
    public void process(final String requestId, final ServerClassDataInterface data, final Document input) throws Exception;
}
