/*
 * Serves the "retrieve" request type by streaming its result: writeStreamingResult builds a fresh
 * RetrieverFactory, has it produce a RetrieverWorker for the request's root element, and lets that
 * worker write straight to the given PrintStream.
 */
package com.sydalia.infra.retriever.requests;

import com.sydalia.infra.retriever.core.RetrieverFactory;
import com.sydalia.infra.retriever.core.RetrieverWorker;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 This class is responsible for calling the RetrieverWorker according
 to the request from the client (Module).
 */

public class RequestRetrieve implements InterfaceRequestStreaming {
    public static final String REQUEST_TYPE = "retrieve";
    public InputStream getReturnedStream() throws Throwable {
        // Returns no stream, because this request's output goes to the PrintStream in
        // writeStreamingResult.
        return null;
    }

    public void writeStreamingResult(Element root, PrintStream out) throws Throwable {
        RetrieverFactory retrieverFactory = new RetrieverFactory();
        RetrieverWorker retrieverWorker = retrieverFactory.produce(root);
        retrieverWorker.doWork(root, out);
    }

}
