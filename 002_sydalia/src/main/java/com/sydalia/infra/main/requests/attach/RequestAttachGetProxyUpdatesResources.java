/*
 * Serves the updates resources for the default UI language to the caller as a serialized object
 * stream. Both doWork variants are empty, so all output comes from getReturnedStream.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.streams.EnhancedObjectStream;
import com.sydalia.shared.util.ui.ProductsResources;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;

import org.jdom.Element;

public class RequestAttachGetProxyUpdatesResources implements InterfaceRequestXmlAndStream {
    
    public static final String REQUEST_TYPE = "attach-get-proxy-updates-resources";

    @Override
    public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable {
    }

    @Override
    public void doWork(Element xmlRequest, InputStream in, Element xmlResponse) throws Throwable { //NOSONAR
    }

    @Override
    public InputStream getReturnedStream() throws Throwable { //NOSONAR
        // A new ProductsResources is built on each call and turned into a stream by
        // EnhancedObjectStream; the request content plays no part.
        ProductsResources updatesResources = new UiMessageConstants(UiLanguage.DEFAULT).getUpdatesResources();
        return EnhancedObjectStream.getObjectAsStream(updatesResources);
    }
    
}
