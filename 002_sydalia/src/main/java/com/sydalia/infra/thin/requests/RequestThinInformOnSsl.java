package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.ThinConnectedInstances;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

/**
 * Inform the connected instances about updates.
 */
public class RequestThinInformOnSsl implements InterfaceRequestXml {

    /** The request name */
    public static final String REQUEST_CODE = "informer-on-ssl";

    /**
     * Element name shared with RequestThinInformSmartlink, which builds these children; both sides
     * must keep the same name.
     */
    public static final String PROXY_INSTANCE_ID = "proxy-instance-id";
    /**
     * Only the presence of this child counts, not its text.
     */
    public static final String UPDATE_ALL ="update-all";

    /**
     * @see InterfaceRequest#getReturnedStream()
     */
    @Override
    public InputStream getReturnedStream() throws Throwable {
        // There is no returned stream
        return null;
    }

    /**
     * @see InterfaceRequestXml#doWork(Element, Element)
     */
    @Override
    public void doWork(Element inElement, Element outElement) throws Throwable {
        // update specified instances
        if (inElement.getChild(UPDATE_ALL)==null) {
            // With no proxy-instance-id children nothing is informed.
            updateByInstances(inElement);
        }
        // update all
        else {
            updateAll();
        }
    }

    /**
     * Update all instances.
     *
     * @throws PssInternalException for any error.
     */
    private void updateAll() throws PssInternalException {
        ThinConnectedInstances.getInstance().informAll();
    }

    /**
     * Update all instances specified in inElement.
     *
     * @param inElement Containing list of instances.
     *
     * @throws PssInternalException for any error.
     */
    private void updateByInstances(Element inElement) throws PssInternalException {
        List<Element> children = XmlUtility.getChildren(inElement, PROXY_INSTANCE_ID);
        for (Element child : children) {
            // Each child text must be an integer; a bad value throws part way, after earlier
            // instances were already informed.
            int proxyInstanceId = Integer.parseInt(child.getText());
            ThinConnectedInstances.getInstance().inform(proxyInstanceId);
        }
    }
}
