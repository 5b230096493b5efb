/*
 * Answers an XML request by adding one child element to the reply, holding "true" or "false" for
 * whether the SSL listener reports itself initialized. No stream is returned, so the answer
 * travels only in the output element.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Get whether the SSL listener is running.
 */
public class RequestGetSslStatus implements InterfaceRequestXml {

    /** The request code */
    public static final String REQUEST_CODE = "get-ssl-status";
    
    /**
     * Name of the reply child element, whose text callers read as the status.
     */
    public static final String IS_SSL_RUNNING = "is-ssl-running";
    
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
        Element invocation = new Element(IS_SSL_RUNNING);
        // Boolean.toString gives lowercase "true" or "false"; the incoming element is not read.
        invocation.setText(Boolean.toString(ThinServerListener.isInitialized()));
        outElement.addContent(invocation);
    }
}
