/*
 * Answers the get-locations request by loading the locations for the request's environment and UI
 * language and printing them straight to the reply's print stream.
 */
package com.sydalia.infra.applications.requests.locations;

import com.sydalia.infra.applications.core.locations.Locations;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetLocations implements InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "get-locations";

	/**
	 * No stream is returned, because the whole result is written by writeStreamingResult.
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream printStream) throws Throwable {

		// The environment and the language both come from the request element, which is passed on
		// again to print.
		Locations locations = Locations.load(RequestHelper.getEnvironment(request), new UiLanguage(request));
		locations.print(request, printStream);
	}

}
