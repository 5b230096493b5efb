/*
 * Handles "change-specific-authentication" by loading one ServiceConfiguration from the whole
 * request, then, for each listed service, updating its specific configuration and reinstalling it
 * from its init file. A failure on one service is wrapped in an InfraException and ends the loop,
 * so services listed after it are not processed.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.services.core.ServiceData;
import com.sydalia.infra.services.core.ServicesControl;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestSpecificAuthenticationChange extends RequestSpecificAuthenticationAbstract
{
	public static final String REQUEST_TYPE = "change-specific-authentication";
	/**
	 * Set by doWork before the base loop runs; handleService relies on doWork having set it first.
	 */
	private ServiceConfiguration m_serviceConfiguration;
	
	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		/**
		 * Load the service configuration only once for all the services.
		 */
		m_serviceConfiguration = new ServiceConfiguration(requestElement);
		super.doWork(requestElement, responseElement);
	}
	
	protected void handleService(String serviceName, Element responseElement) throws PssInternalException
	{
		try 
		{
			m_serviceConfiguration.updateSpecificConfiguration(serviceName);
			
			ServicesControl servicesControl = new ServicesControl();
			// The installed-service list is fetched afresh for each requested service.
			LinkedList<ServiceData> servicesData = servicesControl.getServices();
			ServiceData serviceData = getServiceData(servicesData, serviceName);
			if (serviceData == null)
			{
				InfraException infraException = new InfraException(17732, "Service not exists");
				infraException.setParameter("service-name", serviceName);
				throw infraException;
				
			}
			servicesControl.reinstallService(serviceName, serviceData.getServiceInitFile());
		} 
		catch (Exception e)
		{
			InfraException infraException = new InfraException(e, "Unable to update services authentication");
			// This also catches the "Service not exists" error thrown above; the wrapper is given
			// 17702 only if it carries no error number yet.
			infraException.setErrorNumberIfNotSet(17702);
			throw infraException;
		}
	}

	private ServiceData getServiceData(LinkedList<ServiceData> servicesData, String serviceName)
	{
		Iterator<ServiceData> iterator = servicesData.iterator();
		while (iterator.hasNext())
		{
			ServiceData serviceData = iterator.next();
			// Matching is by suffix, and the first match in list order wins: a request for "abc"
			// matches an installed "x_abc".
			if (serviceData.getServiceName().endsWith(serviceName))
				return serviceData;
		}
		return null;
	}
}
