/*
 * Saves the session's application drawing and returns refreshed application details. The static
 * save updates the drawing's tier locations from the request and then writes the environment.
 * doWork runs save before it loads the environment through RequestHelper and builds the details,
 * and RequestSaveTemplate also calls save before writing its template.
 */
package com.sydalia.infra.applications.requests.custom;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCustomSaveApplication implements InterfaceRequestXml {
	public static final String REQUEST_CODE = "custom-save-environment";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
		UiLanguage language = new UiLanguage(request);

		// Saving happens before the environment is loaded for the response, so the details are
		// built after the write.
		save(request);

		DbEnvironment environment = RequestHelper.getEnvironment(request);
		ApplicationDetails details = new ApplicationDetails(environment, true, RequestHelper.getTreeNodeRoot(request),
				userId, language);
		response.addContent(details.toXml());
	}

	/**
	 * Locations are copied from the request before saveEnvironment, so the positions sent by the
	 * client are part of what gets written.
	 */
	public static void save(Element request) throws PssInternalException {
		ApplicationDraw draw = ApplicationDraw.loadFromSession(request);
		draw.updateLocations(request);
		draw.saveEnvironment();
	}
}
