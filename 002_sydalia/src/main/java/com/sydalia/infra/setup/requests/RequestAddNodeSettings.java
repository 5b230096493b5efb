package com.sydalia.infra.setup.requests;

import com.sydalia.infra.main.core.attach.ProxyLoginMethod;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * return the settings for add node.
 */
public class RequestAddNodeSettings implements InterfaceRequestXml {

    /**
     * Request name this handler answers to.
     */
    public static final String REQUEST_TYPE = "add-node-settings";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {

        // adding is allowed only with the default login method
        boolean allowAdd = new ProxyLoginMethod().isDefault();

        // Returns the answer as the text "true" or "false".
        response.addContent(new Element("allow-add").setText(Boolean.toString(allowAdd)));

    }

}
