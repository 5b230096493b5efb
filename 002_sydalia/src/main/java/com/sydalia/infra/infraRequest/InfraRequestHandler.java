package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Serves the in-infra service: performs the global infra request that the caller sends and
 * replies with its response.
 */
public class InfraRequestHandler implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-infra";

    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        GlobalRequest globalRequest = new GlobalRequest();
        globalRequest.prepare(data.getXml().getRootElement());
        Element response = globalRequest.perform();
        // The response is detached from its parent first, because a JDOM element can belong to
        // only one document.
        data.putXml(new Document((Element) response.detach()));
    }

    /**
     * Old requests are those that no request class serves; their service is unknown.
     */
    public Element performOldRequests(Element globalRequest, Element serviceRequest) throws Exception
    {
        // Code -1 marks an unknown service in the error element.
        return DBUtils.getErrorElement("-1", "Unknown infra request service " + serviceRequest.getAttributeValue("service"));
    }
}
