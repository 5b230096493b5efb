/*
 * Handles "get-installed-services" by listing the services reported by ServicesControl under a
 * single "services" element, giving the name and start name of each.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceData;
import com.sydalia.infra.services.core.ServicesControl;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestGetInstalledServices implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-installed-services";
	
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		ServicesControl servicesControl = new ServicesControl();
		LinkedList<ServiceData> servicesData = servicesControl.getServices();
		
		// Output shape: one "service" element per list entry, in list order, each holding "name"
		// and "start-name" children; an empty list still adds an empty "services" element to the
		// response.
		Element servicesElement = new Element("services");
		Iterator<ServiceData> iterator = servicesData.iterator();
		while (iterator.hasNext())
		{
			ServiceData serviceData = iterator.next();
			
			Element serviceElement = new Element("service");
			serviceElement.addContent(new Element("name").setText(serviceData.getServiceName()));
			serviceElement.addContent(new Element("start-name").setText(serviceData.getServiceStartName()));
			
			servicesElement.addContent(serviceElement);
		}

		responseElement.addContent(servicesElement);
	}
}
