package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DatabaseObject;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.core.server.ThinDeployment;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * This request will prepare the directory for installation of a thin client, or the full thin client but without the
 * JRE.
 *
 */
public class RequestThinDeployment implements InterfaceRequestXml {

    /** The request code */
    public static final String REQUEST_CODE = "thin-deployment";

    /** Server part of request */
    public static final String SERVER = "server";

    /** The proxy for this ssl client */
    public static final String PROXY = "proxy";

    /** Short name of the PAT application */
    public static final String APPLICATION = "application";

    /** Instance name within the <tt>APPLICATION</tt> */
    public static final String TIER = "tier";

    /** Path to empty DVD location */
    public static final String DVD = "dvd";

    /** Prepare full client without Java */
    public static final String FULL = "full";

    /** the path to the location of prepared installer. */
    public static final String PATH = "path";

    /** Containing bit-map number of products specific to PPI edition */
    public static final String PRODUCTS = "products";

    /**
     * Results go into the output XML, so there is no separate stream.
     */
    @Override
    public InputStream getReturnedStream() throws Throwable {
        // No response stream
        return null;
    }

    /**
     * Process the request. Create a thin client in specified path.
     *
     * @param inXml The request
     * @param outXml The to be filled response
     *
     * @throws Throwable for any error.
     */
    @Override
    public void doWork(Element inXml, final Element outXml) throws Throwable {
        // Marks the current thread as a main thread before any database loads below.
        MainThread.setMainThread(true);

        // Get the proxy
        int proxyId = XmlUtility.getChildTextMandatoryAsInt(inXml, PROXY);
        // The proxy id is mandatory; a missing or non-integer value fails here before anything is
        // built.
        DbProxy proxy = DbProxy.loadById(proxyId, true);

        // Application, tier, DVD and products are optional, and getChildText gives null when a
        // child is absent; those nulls are passed on to the deployment unchanged.
        String application = inXml.getChildText(APPLICATION);
        String tier = inXml.getChildText(TIER);

        // The DVD location
        String dvd = inXml.getChildText(DVD);

        // Products bit-map and whether to prepare the full client
        String products = inXml.getChildText(PRODUCTS);
        boolean full = XmlUtility.getChildTextMandatoryAsBoolean(inXml, FULL);

        // Get the server
        Element serverXml = XmlUtility.getChildMandatory(inXml, SERVER);
        // The server XML is always parsed with the fixed version given here, whatever version the
        // sender holds.
        DbServer server = (DbServer) DatabaseObject.fromXml(serverXml, new UpdateVersion("9.6.3.000"));

        // Prepare the thin client
        System.out.println("Request Thin Deployment : " + products);
        ThinDeployment deployment = new ThinDeployment(proxy, application, tier, server, dvd, full, products);

        // The returned path of the prepared installer is the only content of the response.
        String path = deployment.create();
        outXml.addContent(new Element(PATH).setText(path));
    }
}
