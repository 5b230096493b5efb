/*
 * Handles an informer request by building an InformerJob from the request element and running it;
 * the response is left untouched and no stream is returned.
 */
package com.sydalia.infra.informer.requests;

import org.jdom.Element;

/**
 * This class implements a request handler to handle "custom" informing.
 */
public class RequestInformer implements com.sydalia.shared.util.requests.InterfaceRequestXml
{
	public final static String REQUEST_TYPE = "in-informer";
	public void doWork(Element request, Element response) throws java.lang.Throwable
	{
		com.sydalia.infra.informer.core.InformerJob informerJob = new com.sydalia.infra.informer.core.InformerJob(request);
    	// A failure while reading agents or informing them propagates to the caller.
    	informerJob.inform();
	}
	
	public java.io.InputStream getReturnedStream() throws java.lang.Exception
	{
		return null;
	}
}
