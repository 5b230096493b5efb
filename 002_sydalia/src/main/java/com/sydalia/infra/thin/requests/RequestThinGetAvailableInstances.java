/*
 * Answers an XML request by having the available-instances server write its dump into the output
 * element.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Get a dump of available instances.
 */
public class RequestThinGetAvailableInstances implements InterfaceRequestXml {

    /** The request code */
    public static final String REQUEST_CODE = "get-available-instances";

    /**
     * @see InterfaceRequest#getReturnedStream()
     */
    @Override
    public InputStream getReturnedStream() throws Throwable {
        // No stream is returned; every result goes into the output element.
        return null;
    }

    /**
     * @see InterfaceRequestXml#doWork(Element, Element)
     */
    @Override
    public void doWork(Element inElement, Element outElement) throws Throwable {
        ThinAvailableInstancesServer server = ThinAvailableInstancesServer.getInstance();
        // If the singleton has not been created yet, the method returns without error and the
        // output element stays unchanged, so callers get an empty reply rather than a failure.
        if (server==null) {
            // not initialized yet
            return;
        }
        server.dump(outElement);
    }
}
