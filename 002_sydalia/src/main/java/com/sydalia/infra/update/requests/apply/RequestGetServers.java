/*
 * Streams the server list for the "get-servers" request. After a permission check, it takes the
 * UpdateManager held in the caller's session, such as the one RequestSelectUpdateMode stores. It
 * refreshes that manager's required servers and prints them straight to the output stream in the
 * request's UI language. Nothing goes through the returned stream, which is null.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetServers implements InterfaceRequestStreaming
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#writeStreamingResult(org.jdom.Element, java.io.PrintStream)
	 */
	@Override
	public void writeStreamingResult(Element request, PrintStream out) throws PssInternalException
	{
		// RequestGetUpdates passes true here; what the flag means is defined by
		// Update.verifyPermissions.
		Update.verifyPermissions(request, false);
		final Session session = GuiApi.getSession(request);
		final UpdateManager updateMan = UpdateManager.getFromSession(session);
		// The set is refreshed before printing, so print sees it as of this request.
		updateMan.updateRequiredServers();
		updateMan.getServers().print(request, out, new UiLanguage(request));
	}

	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "get-servers";
}
