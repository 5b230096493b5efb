/*
 * Changes a proxy's relay-to-main setting when the request sets it to true. A false or missing
 * value leaves everything unchanged and the response stays empty.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.communication.relay.install.RelayProxy;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRelayToMainUpdate implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "request-relay-to-main-update";

    @Override
    public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable {        
        // Any text other than true (ignoring case) gives false, and so does a missing child.
        boolean relayToMain = new Boolean(xmlRequest.getChildText("relay-to-main"));
        // proxy-id must be present and numeric, otherwise parseInt throws NumberFormatException.
        int proxyId = Integer.parseInt(xmlRequest.getChildText("proxy-id"));
        if (relayToMain) {
            // The proxy is loaded twice, and only newDbProxy gets the new flag, so RelayProxy
            // receives both the stored and the changed state. The change is saved with update only
            // after RelayProxy.doWork returns.
            DbProxy oldDbProxy = DbProxy.loadById(proxyId, true);
            DbProxy newDbProxy = DbProxy.loadById(proxyId, true);
            newDbProxy.setRelayToMain(relayToMain);
            new RelayProxy(oldDbProxy, newDbProxy).doWork();
            newDbProxy.update();
        }
    }

    public InputStream getReturnedStream() throws PssInternalException {
        return null;
    }
}
