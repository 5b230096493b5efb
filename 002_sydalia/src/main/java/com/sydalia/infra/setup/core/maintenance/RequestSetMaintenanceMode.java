/*
 * Handles an XML request that switches maintenance mode: doWork reads the boolean text of the
 * request's maintenance-mode child and passes it to MaintenanceMode.updateMode, adding nothing to
 * the response.
 */
package com.sydalia.infra.setup.core.maintenance;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Sets the maintenance mode given in the request
 */
public class RequestSetMaintenanceMode implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "set-maintenance-mode";

	public static final String ELEMENT_MAINTENANCE = "maintenance-mode";


	public void doWork(Element request, Element response) throws Throwable
	{
		boolean maintenance = XmlUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_MAINTENANCE);
		MaintenanceMode.updateMode(maintenance);
		return;
	}

	public InputStream getReturnedStream() throws Throwable
	{
		// No stream accompanies the reply; any output is only what doWork puts in the response
		// element.
		return null;
	}
}
