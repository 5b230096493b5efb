/*
 * Handles an add-logger XML request: it reads the logger's name, file, type and level from the
 * request's child elements and passes them to LogConfigUpdate.addDebugLogger, leaving the response
 * element empty.
 */
package com.sydalia.infra.logger.requests;

import com.sydalia.infra.logger.core.LogConfigUpdate;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestAddLogger implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "add-logger";
	public static final String LEVEL = "level";
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	public void doWork(Element request, Element response) throws Throwable
	{
		String  name;
		String  file;
		String  type;
		String  level;
	 
		name  = XmlUtility.getChildTextMandatory(request, "name");
		file  = XmlUtility.getChildTextMandatory(request, "file");
		type  = XmlUtility.getChildTextMandatory(request, "type");

		level = XmlUtility.getChildTextMandatory(request, LEVEL);
		
		// The arguments go in a different order from the one they are read in: level comes before
		// type, and the final argument is null.
		LogConfigUpdate.addDebugLogger(name, level, type, file, null);
	}
}
