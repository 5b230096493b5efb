/*
 * Returns, as XML in the response, the resources of one update named by the mandatory update-id
 * element, rendered in the request's UI language. The permission check runs first; then the id is
 * parsed and the update is loaded through UpdateLoader.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestViewUpdateDetails implements InterfaceRequestXml
{
	public static final String REQUEST_CODE =  "view-update-details";

	public static final String UPDATE_ID = "update-id";

	public InputStream getReturnedStream() throws Throwable
	{
		// Nothing is streamed; the whole result is carried in responseXml.
		return null;
	}

	public void doWork(Element requestXml, Element responseXml) throws Throwable
	{
		Update.verifyPermissions(requestXml, true);

		String updateIdString = XmlUtility.getChildTextMandatory(requestXml, UPDATE_ID);
		UiLanguage uiLanguage = new UiLanguage(requestXml);

		UpdateId updateId = new UpdateId(updateIdString);

		// load update
		Update update = UpdateLoader.loadUpdate(updateId);

		// add print
		responseXml.addContent(update.getResources().toXml(uiLanguage, false, updateId));
	}

}
