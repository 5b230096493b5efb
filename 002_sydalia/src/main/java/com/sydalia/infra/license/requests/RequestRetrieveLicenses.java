package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.LicensesRetriever;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * <p>Title: RequestRetrieveLicenses</p>
 * <p>Description:
 * Returns a list of licensed products, features and other limitations as defined on the current infra server.</p>
 */
public class RequestRetrieveLicenses implements InterfaceRequestStreaming
{
    public InputStream getReturnedStream() throws Exception { return null; }

    /**
     * This function writes into the output stream all the requested data.
     */
    public void writeStreamingResult(Element request, PrintStream out) throws Throwable
    {
        // The request is ignored. Every license on the server is always listed.
        LicensesRetriever retriever = LicensesRetriever.retrieveAllLicenses();
        retriever.listRetrievedLicenses(out);
    }
}
