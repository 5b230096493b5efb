/*
 * Detaches on the proxy side. When the request has a force child whose text reads as true, it runs
 * a forced detach that takes no request data. Otherwise it runs the normal detach with the whole
 * request. A missing force child counts as false.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.main.core.attach.DetachOnProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestInternalDetach implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "detach";
    public static final String FORCE = "force";

    public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable {
        if (XmlUtility.getChildTextAsBooleanWithDefault(xmlRequest, FORCE, false)) {
            new DetachOnProxy().invokeForce();
            
        } else {
            new DetachOnProxy().invoke(xmlRequest);
        }
    }

    public InputStream getReturnedStream() throws PssInternalException {
        return null;
    }

}
