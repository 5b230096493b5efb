/*
 * Saves a location definition from a save-location request. The mandatory is-edit flag both builds
 * the Location and chooses between updating an existing location and adding a new one. Nothing is
 * written into the reply content.
 */
package com.sydalia.infra.applications.requests.locations;

import com.sydalia.infra.applications.core.locations.Location;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestSaveLocationDefinition implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "save-location";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element replyContent) throws Throwable {

		boolean isEdit = XmlUtility.getChildTextMandatoryAsBoolean(request, RequestHelper.IS_EDIT);

		// The same flag goes to the constructor and to the branch below, so the Location is built
		// for the operation it then runs.
		Location location = new Location(request, isEdit);

		if (isEdit)
			location.update();
		else
			location.add();
	}
}
