package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.snapshot.AgentsSnapshot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * <p>Title: RequestAgentsSnapshot</p>
 * <p>Description: 
 * A request that lists all instances for which licensing information is available on the infra server.
 * </p>
 */
public class RequestAgentsSnapshot implements InterfaceRequestStreaming
{
    /**
     * No returned stream is supplied. The output goes straight to out in writeStreamingResult.
     */
    public InputStream getReturnedStream() throws Exception { return null; }

    /**
     * Gets the result of the invoked instances snapshot request
     * @param request The request
     * @param out The response - a list of instances licensing snapshots
     * @throws Throwable
     */
    public void writeStreamingResult(Element request, PrintStream out) throws Throwable
    {
        // The request content is not read. The snapshot always covers every instance with
        // licensing information on the server.
        AgentsSnapshot snapshot = AgentsSnapshot.getAgentsSnapshot();
        snapshot.listAgentsSnapshot(out);
    }
}
