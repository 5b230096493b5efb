/*
 * Streams the SLA types for the logged-in user rather than filling an XML reply: it reads the UI
 * language, environment and login-user-id from the request, loads SlaTypes with all three, and
 * lets that object print itself to the stream.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.applications.core.sla.SlaTypes;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetSlaTypes implements InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "get-sla-types";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream printStream) throws Throwable {

		UiLanguage uiLanguage = new UiLanguage(request);
		DbEnvironment dbEnvironment = RequestHelper.getEnvironment(request);
		// The user id is passed to SlaTypes.load, so the loaded list can differ between users of
		// the same environment and language.
		int loginUserId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");

		SlaTypes slaTypes = SlaTypes.load(uiLanguage, dbEnvironment, loginUserId);
		slaTypes.print(request, printStream);
	}

}
