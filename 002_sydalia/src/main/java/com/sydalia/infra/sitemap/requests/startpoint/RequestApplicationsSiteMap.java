/*
 * Prints the subtree of one environment, chosen by the env-id child of the request, to the output
 * stream. An env-id of -99 ends the request with nothing written and before any environments are
 * loaded.
 */
package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.Application;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * The request called by the UI in order to get the children of an environment, e.g.the list of the L3
 * instances under an L4 application.
 */
public class RequestApplicationsSiteMap implements InterfaceRequestStreaming {

    public static final String REQUEST_TYPE = "get-env-site-map";

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
        // The id is read before the -99 check, and isGuiEmptyEnvironments parses the same child a
        // second time.
        int environmentId = XmlUtility.getChildTextMandatoryAsInt(request, "env-id");
        if (isGuiEmptyEnvironments(request)) {
            return;
        }

        Applications environments = StartPointRoot.load(request).getEnvironments();
        Application environment = environments.getEnvironment(environmentId, true);
        // This call is the only output of the request.
        environment.print(output);
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.Request#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    public static boolean isGuiEmptyEnvironments(Element request) {
        // Integer.parseInt throws NumberFormatException when env-id is missing or not a whole
        // number. For example, "-99" gives true and "12" gives false.
        int environmentId = Integer.parseInt(request.getChildText("env-id"));
        if (environmentId == -99) {
            return true;
        }
        return false;
    }
}
