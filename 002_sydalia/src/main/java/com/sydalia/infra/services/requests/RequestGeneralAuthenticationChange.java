/*
 * Handles "change-authentication" by taking the request's "authentication" element, storing it as
 * the general service authentication through ServiceConfiguration, and then reinstalling the
 * services. Any PssInternalException from these steps is rethrown wrapped in an InfraException
 * carrying error number 17702.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.services.core.ServicesControl;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGeneralAuthenticationChange implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "change-authentication";
	
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		try
		{
			Element authenticationElement = requestElement.getChild("authentication");
			// Detaching removes the element from the request tree, since a JDOM element can belong
			// to only one parent.
			authenticationElement.detach();
			
			ServiceConfiguration serviceConfiguration = new ServiceConfiguration(authenticationElement);
			serviceConfiguration.updateServiceAuthentication();
			
			ServicesControl servicesControl = new ServicesControl();
			servicesControl.reinstallServices();
		} 
		catch (PssInternalException e)
		{
			InfraException infraException = new InfraException(e, "Unable to update services authentication");
			infraException.setErrorNumber(17702);
			throw infraException;
		}
	}
}
