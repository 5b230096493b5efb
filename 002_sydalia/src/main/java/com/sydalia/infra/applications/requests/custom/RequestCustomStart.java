/*
 * Begins custom drawing for an existing environment. It resolves the logged-in user, loads the
 * environment by its mandatory environment-name, and builds an ApplicationDraw for them. The
 * drawing is stored in the session and its XML is returned. The other custom requests (tier and
 * connection edits, technologies, save) load this stored drawing.
 */
package com.sydalia.infra.applications.requests.custom;

import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCustomStart implements InterfaceRequestXml {
	public static final String REQUEST_CODE = "custom-start";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		User userLoggedIn = RequestsCommonData.getUserLoggedIn(request);
		String environmentName = XmlUtility.getChildTextMandatory(request, "environment-name");
		DbEnvironment environment = DbEnvironment.loadByName(environmentName, true);
		ApplicationDraw draw = new ApplicationDraw(userLoggedIn, environment);
		// Stored in the session so that later custom requests in this session load and edit this
		// same drawing.
		draw.saveToSession(request);
		response.addContent(draw.toXml());
	}
}
