/*
 * Handles a registration update request by calling InformerRegistration.reloadInstance(); the
 * request and response elements are neither read nor written, and no stream is returned.
 */
package com.sydalia.infra.informer.requests;

public class RequestInformerRegistrationUpdate implements com.sydalia.shared.util.requests.InterfaceRequestXml 
{
	public RequestInformerRegistrationUpdate()
	{
		super();
	}

	public void doWork(org.jdom.Element request, org.jdom.Element response) throws java.lang.Throwable
	{
		com.sydalia.infra.informer.core.InformerRegistration.reloadInstance();
	}

	public java.io.InputStream getReturnedStream() throws java.lang.Exception
	{
		return null;
	}
}
