package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItemStatus;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "get-filter-status" request.
 * <p>
 * Formats:
 * <p>
 * The following query parameters (options) are used:
 * <ul>
 * <li><b>ui-language</b>: if exists, specifies the language for the returned labels.
 * </ul>
 */
public class RequestGetActionItemsFilterStatus implements InterfaceRequestStreaming
{

	public static final String REQUEST_TYPE = "get-filter-status";

	public InputStream getReturnedStream() throws Exception
	{
		// Output goes through writeStreamingResult, so no stream is returned.
		return null;
	}

	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		// Labels follow the ui-language option of the request; no session is looked up here.
		UiLanguage language = new UiLanguage(request);
		ActionItemStatus.printFilter(out, language);
	}

}
