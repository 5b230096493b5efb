package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * The request called by the UI in order to get the children of an environment, e.g.the list of the L3
 * instances under an L4 application.
 */
public class RequestInstancesFilterColumn implements InterfaceRequestStreaming {

    /**
     * Shares the instance printing path with get-instances; only the request type differs.
     */
    public static final String REQUEST_TYPE = "get-instances-filter-list";

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
        // Same output as RequestInstances: the request itself decides what the shared print
        // writes.
        StartPointRoot.load(request).getInstances(request).print(request, output);
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.Request#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
