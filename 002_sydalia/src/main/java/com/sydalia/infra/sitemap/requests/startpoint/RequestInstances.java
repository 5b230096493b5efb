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
public class RequestInstances implements InterfaceRequestStreaming {

    public static final String REQUEST_TYPE = "get-instances";

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
        // The instance list is narrowed by the request before being printed, with the request
        // passed on as print options.
        StartPointRoot.load(request).getInstances(request).print(request, output);
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.Request#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
