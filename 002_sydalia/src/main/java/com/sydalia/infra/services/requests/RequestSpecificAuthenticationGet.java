/*
 * Handles "get-specific-authentication" by appending each listed service's specific configuration
 * as XML to the response, in the order the services appear in the request.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class RequestSpecificAuthenticationGet extends RequestSpecificAuthenticationAbstract
{
	public static final String REQUEST_TYPE = "get-specific-authentication";
	
	protected void handleService(String serviceName, Element responseElement) throws PssInternalException
	{
		ServiceConfiguration serviceConfiguration = ServiceConfiguration.getSpecificConfiguration(serviceName);
		responseElement.addContent(serviceConfiguration.toXml());
	}
}
