/*
 * Streams the environments loaded for a request straight to the output stream, so
 * getReturnedStream has nothing to return.
 */
package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestApplications implements InterfaceRequestStreaming {

    public static final String FULL_VIEW = "full-view";

    public static final String EXCLUDE_TIERS = "exclude-tiers";

    public static final String REQUEST_TYPE = "get-environments";

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#writeStreamingResult(org.jdom.Element, java.io.PrintStream)
     */
    public void writeStreamingResult(Element request, PrintStream fout) throws Throwable {
        // full-view defaults to false when absent, and its negation feeds two boolean arguments of
        // print, so a request without full-view passes true for both.
        boolean fullView = XmlUtility.getChildTextAsBooleanWithDefault(request, FULL_VIEW, false);
        // An absent exclude-tiers element yields an empty string rather than null, which print
        // receives as is.
        String excludeTiers = XmlUtility.getChildTextWithDefault(request, EXCLUDE_TIERS, "");
        StartPointRoot.load(request).getEnvironments().print(request, fout, !fullView, !fullView, excludeTiers);
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.Request#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
