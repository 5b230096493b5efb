/*
 * Handles "get-listener-authentication" by appending the general service configuration, rendered
 * as XML, to the response. The request element is not read, and no stream is returned.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGeneralAuthenticationGet implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-listener-authentication";
	
	protected void handleService(String serviceName, Element responseElement) throws PssInternalException
	{
		ServiceConfiguration serviceConfiguration = ServiceConfiguration.getConfiguration();
		responseElement.addContent(serviceConfiguration.toXml());
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		ServiceConfiguration serviceConfiguration = ServiceConfiguration.getConfiguration();
		// JDOM's addContent appends the configuration element after any children the response
		// already has.
		responseElement.addContent(serviceConfiguration.toXml());
	}
}
