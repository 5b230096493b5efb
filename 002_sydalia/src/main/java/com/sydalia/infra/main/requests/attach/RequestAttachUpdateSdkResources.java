/*
 * Updates the SDK resources by handing Attach.updateSdkResources a FilesHandler rooted at /main.
 * Nothing is written to the response and no stream is returned.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestAttachUpdateSdkResources implements InterfaceRequestXml {
    
    public static final String REQUEST_TYPE = "attach-updates-proxy-sdk-resources";

    @Override
    public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable {
        FilesHandler sourceHandler = new FilesHandler("/main", true);
        Attach.updateSdkResources(sourceHandler);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable { //NOSONAR
        return null;
    }
    
}
