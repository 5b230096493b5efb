/*
 * Handles a "resync-server" request that arrives through the main redirect path, for a server
 * named in the request and owned by the sending proxy. It reads the mandatory server name and the
 * optional tick and time values, then loads the proxy and the server. It builds ServerTimeDetails
 * against the main product's installed database server and takes one diff reading before storing
 * results. It logs the server name, that diff and the caller's tick and time.
 */
package com.sydalia.infra.time.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.infra.time.core.ServerTimeDetails;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestResyncServer extends MainRedirectedRequest
{
    public static final String REQUEST_TYPE = "resync-server";

    public static final String SERVER = "server";
    public static final String TICK = "tick";
    public static final String TIME = "time";

    protected String getRequestType()
    {
        return REQUEST_TYPE;
    }

    protected String getServiceId()
    {
        return "in-time-simple";
    }

    protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
    {
        String serverName = XmlUtility.getChildTextMandatory(request, SERVER);
        // Missing tick or time elements fall back to 0, so a log line showing 0 can mean the
        // caller sent nothing.
        long tick = XmlUtility.getChildTextAsLongWithDefault(request, TICK, 0);
        long time = XmlUtility.getChildTextAsLongWithDefault(request, TIME, 0);

        DbProxy proxy = DbProxy.loadById(sendingProxyId, true);
        DbServer server = DbServer.loadByProxyAndName(proxy, serverName, false, true);
        ServerTimeDetails serverTimeDetails = new ServerTimeDetails(server, RegisteredProductInfrastructure.TYPE_MAIN
                .getInstalledDbServer());
        // The diff is read before updateResults, so the logged value is the one from this
        // request's own reading.
        long diff = serverTimeDetails.getServerDiffOnce();
        serverTimeDetails.updateResults();

        // Log parameters keep a fixed order of server name, diff, tick and time, which the message
        // format for code 1001004 depends on.
        CommonTimeLogger.getLoggerResync().log(Level.CONFIG,
                "1001004",
                "server time resynced",
                new Object[]{serverName,
                        Long.valueOf(diff),
                        Long.valueOf(tick),
                        Long.valueOf(time)});
    }

}
