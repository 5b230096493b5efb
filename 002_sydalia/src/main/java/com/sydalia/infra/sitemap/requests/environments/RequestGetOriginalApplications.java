package com.sydalia.infra.sitemap.requests.environments;

import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Request to get all environments. 
 * used for getting list of environments for the administration page, and also for filter lists.
 */
public class RequestGetOriginalApplications implements InterfaceRequestStreaming 
{
	/** Name of the request type (1). */
	public static final String REQUEST_TYPE_1 = "get-admin-environments";
	
	/** Name of the request type (2). */
	public static final String REQUEST_TYPE_2 = "get-admin-environments-filter-list";

	public void writeStreamingResult( Element requestNode, PrintStream outputStream) throws Throwable
	{
		int userId = XmlUtility.getChildTextMandatoryAsInt(requestNode, "login-user-id");
		UiLanguage language = new UiLanguage(requestNode);

		// The list is filtered by administrate-view permission, not monitor-view, since it serves
		// the administration page and filter lists.
		Applications applications = Applications.getStandard(userId, language, UserPermissionsManager.ADMINISTRATE_VIEW);
		// Both request types share this handler, so they return the same output.
		applications.print(requestNode, outputStream, true, true, "");
	}
	
	public InputStream getReturnedStream() throws Throwable
	{		
		// Results are written to the output stream directly, so no stream is returned here.
		return null;
	}
}
