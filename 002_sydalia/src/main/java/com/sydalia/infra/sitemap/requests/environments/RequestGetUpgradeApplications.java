/*
 * Builds the list of applications for the proxy that sent the request, as the user named "admin"
 * sees them with MONITOR_VIEW permission and the default language. The result is added to the
 * response as XML.
 */
package com.sydalia.infra.sitemap.requests.environments;

import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * A request to retrieve all environments of the sending proxy, as seen by the admin user.
 */
public class RequestGetUpgradeApplications extends MainRedirectedRequest 
{
	/** Name of the request type. */
	public static final String REQUEST_TYPE = "get-upgrade-applications";
	
	protected String getServiceId() 
	{
		return "in-installer-online";
	}

	protected String getRequestType() 
	{
		return REQUEST_TYPE;
	}

	protected void realDoWork(int sendingProxyId, Element xmlRequest, Element xmlResponse) 	throws PssInternalException 
	{
		// The admin user's key is used instead of the requester's, so the list follows admin's
		// permissions.
		int adminUserId = Users.loadUserByName("admin", true).getKey();
		Applications applications = Applications.getStandard(adminUserId, UiLanguage.DEFAULT, UserPermissionsManager.MONITOR_VIEW);
		// Only the applications of the sending proxy are kept from the full list.
		applications = applications.getByProxy(sendingProxyId);
		xmlResponse.addContent(applications.toXml());
	}
}
