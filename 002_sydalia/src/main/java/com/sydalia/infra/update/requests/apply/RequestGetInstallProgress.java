/*
 * Handles the "get-install-progress" request. It takes the session and UI language from the
 * request element and passes them to ProgressServersInstallations.print, which writes the
 * installation progress into the response element. getReturnedStream returns null, so the response
 * element is the only answer.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.install.ProgressServersInstallations;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetInstallProgress implements InterfaceRequestXml
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#doWork(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		// Both the session and the language come from the request itself, so print works with the
		// caller's own context.
		final Session session = GuiApi.getSession(request);
		final UiLanguage lang = new UiLanguage(request);
		ProgressServersInstallations.print(session, response, lang);
	}

	/**
	 * The request code
	 */
	public static final String REQUEST_CODE = "get-install-progress";
}
