/*
 * Handles "delete-specific-authentication" by deleting the specific configuration of each service
 * listed in the request; nothing is added to the response.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class RequestSpecificAuthenticationDelete extends RequestSpecificAuthenticationAbstract
{
	public static final String REQUEST_TYPE = "delete-specific-authentication";
	
	protected void handleService(String serviceName, Element responseElement) throws PssInternalException
	{
		ServiceConfiguration.deleteSpecificConfiguration(serviceName);
	}
}
