package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "get-html" request.
 * <p>
 * Formats:
 * <p>
 * The following query parameters (options) are used:
 * <ul>
 * <li><b>session-id</b>: assigned by class
 * {@link com.sydalia.infra.session.control.RequestLogin RequestLogin}.
 * </ul>
 */
public class RequestGetActionItemsHtml implements InterfaceRequestStreaming
{

	public static final String REQUEST_TYPE = "get-html";

	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		Session session = GuiApi.getSession(request);
		// The language comes from the session together with the request.
		UiLanguage language = UiLanguage.fromSession(session, request);
		UserPermissionsManager permissionsManager = new UserPermissionsManager(request);
		// The same permissions manager is passed to loading and to listing, so both see the same
		// user rights.
		ActionItems items = ActionItems.getItemsByRequest(request, false, permissionsManager);
		items.listHtml(language, out, permissionsManager);
	}

}
