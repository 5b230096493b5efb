/*
 * Runs a dispatcher request that arrives as a serialized RequestDispatcherParameters object on the
 * input stream. Only the stream variant of doWork does anything. It sends the request message to
 * the given proxy ID through RequestDispatcher.sendAndReceive with the flag true and discards any
 * result, so neither the XML response nor the returned stream carries data.
 */
package com.sydalia.infra.main.requests.dispatch;

import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.main.core.dispatch.RequestDispatcherParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.streams.EnhancedObjectStream;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDispatcherQueueRequest implements InterfaceRequestXmlAndStream {
    
    public static final String REQUEST_TYPE = "request-dispatcher-queued";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
    }

    @Override
    public void doWork(Element request, InputStream in, Element response) throws Throwable {
        // The cast throws ClassCastException if the stream holds any other type.
        RequestDispatcherParameters requestParameters = (RequestDispatcherParameters) EnhancedObjectStream.getObjectFromStream(in);
        RequestDispatcher.sendAndReceive(requestParameters.getProxyId(), requestParameters.getRrequestMessage(), true);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
