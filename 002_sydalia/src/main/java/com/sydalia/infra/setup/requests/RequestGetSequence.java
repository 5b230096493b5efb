/*
 * Answers a get-sequence request with the next counter from HsqldbSequence, written as decimal
 * text in a counter element; no stream is returned.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Return the next sequence counter.
 * 
 */
public class RequestGetSequence implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "get-sequence";
    public static final String COUNTER = "counter";

    @Override
    public void doWork(Element request, Element response) throws Throwable {

        // The counter depends only on the JVM handling this request; the request element is never
        // read.
        int sequence = HsqldbSequence.getCounterInI3fpJvm();

        response.addContent(new Element(COUNTER).setText(Integer.toString(sequence)));

    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
