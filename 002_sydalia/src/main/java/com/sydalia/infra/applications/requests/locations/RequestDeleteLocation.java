/*
 * Handles delete-location by loading the location the request names and deleting it, with an empty
 * reply.
 */
package com.sydalia.infra.applications.requests.locations;

import com.sydalia.infra.applications.core.locations.Location;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteLocation implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "delete-location";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element replyContent) throws Throwable {

		// loadExisting resolves the location from the request itself.
		Location location = Location.loadExisting(request);
		location.delete();
	}

}
