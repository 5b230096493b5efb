package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request implementation that handles clear of thin client queue.
 */
public class RequestClearQueue implements InterfaceRequestXml {

    /** The request code */
    public static final String REQUEST_CODE = "clear-queue";

    /**
     * @see InterfaceRequest#getReturnedStream()
     */
    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    /**
     * @see InterfaceRequestXml#doWork(Element, Element)
     */
    @Override
    public void doWork(Element inElement, Element outElement) throws Throwable {
        // A null instance means the queue does not exist yet, so the request does nothing and
        // answers with an empty response instead of failing.
        ThinServerQueue queue = ThinServerQueue.getInstance();
        if (queue==null) {
            // not initialized yet
            return;
        }
        // Clearing happens only once the singleton exists.
        queue.clear();
    }

}
