/*
 * Handles a delete-logger request. It reads the name child of the request and passes it to
 * LogConfigUpdate.removeDebugLogger, and the response stays empty.
 */
package com.sydalia.infra.logger.requests;

import com.sydalia.infra.logger.core.LogConfigUpdate;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteLogger implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "delete-logger";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	public void doWork(Element request, Element response) throws Throwable
	{
		String name;
		
		name = XmlUtility.getChildTextMandatory(request, "name");
		
		LogConfigUpdate.removeDebugLogger(name);
	}
}
