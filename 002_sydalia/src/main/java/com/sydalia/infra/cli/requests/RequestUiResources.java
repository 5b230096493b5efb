/*
 * Returns the server-side UI message constants as XML for command-line installations, in the
 * language taken from the request. The whole request element is handed to UiLanguage.
 */
package com.sydalia.infra.cli.requests;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Return server side UI resources for CLI installations
 */
public class RequestUiResources implements InterfaceRequestXml {

// Request parameters	
	public static final String REQUEST_TYPE = "get-ui-resources";
	
	public void doWork(Element request, Element response) throws Throwable {
		UiLanguage language = new UiLanguage( request );
		UiMessageConstants uiMessageConstants = new UiMessageConstants( language );
		
		response.addContent( uiMessageConstants.toXml());
	}

	/**
	 * No stream is returned, because the whole result is the XML added in doWork.
	 */
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
