/*
 * Streams the known updates combo, printed in the request's UI language, straight to the caller's
 * print stream. The permission check comes first, so an exception from it stops the request before
 * anything is printed.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesCombo;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetUpdatesCombo implements InterfaceRequestStreaming
{
	public static final String REQUEST_CODE = "get-updates-combo";

	@Override
	public void writeStreamingResult(Element requestXml, PrintStream printStream) throws PssInternalException
	{
		Update.verifyPermissions(requestXml, true);

		UiLanguage uiLanguage = new UiLanguage(requestXml);

		// init list
		UpdatesCombo updatesCombo = KnownUpdates.getInstance().getUpdatesCombo();

		// print
		updatesCombo.print(uiLanguage, printStream);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		// No separate stream is returned; all output goes through writeStreamingResult.
		return null;
	}
}
