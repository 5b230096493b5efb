/*
 * Base for requests that act on a list of named services. doWork reads each child of the request's
 * "services" element in document order, takes its text as a service name and hands it, with the
 * shared response element, to the subclass's handleService, so all per-service output accumulates
 * in one response.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

public abstract class RequestSpecificAuthenticationAbstract implements InterfaceRequestXml
{
	protected abstract void handleService(String serviceName, Element responseElement) throws PssInternalException; 
	
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		Element servicesElement = requestElement.getChild("services");
		// With no children under "services", handleService is never called and the response stays
		// unchanged.
		Iterator<Element> iterator = XmlUtility.getChildren(servicesElement).iterator();
		while (iterator.hasNext())
		{
			Element serviceIdElement = iterator.next();
			String serviceName = serviceIdElement.getText();
			
			handleService(serviceName, responseElement);
		}
	}
}
