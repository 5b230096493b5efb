/*
 * Streams the server-update pair list held by the known updates to the caller's print stream. The
 * list is printed in the request's UI language, and the request itself is also passed to the
 * printer.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestViewAll implements InterfaceRequestStreaming
{
	public static final String REQUEST_CODE =  "view-all";

	@Override
	public void writeStreamingResult(Element requestXml, PrintStream printStream) throws PssInternalException
	{
		// Runs before anything is printed, so any exception it raises ends the request with no
		// output written.
		Update.verifyPermissions(requestXml, true);

		UiLanguage uiLanguage = new UiLanguage(requestXml);

		// init list
		ServerUpdatePairList allApplies = KnownUpdates.getInstance().getAllApplies();

		// print
		allApplies.print(uiLanguage, requestXml, printStream);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
