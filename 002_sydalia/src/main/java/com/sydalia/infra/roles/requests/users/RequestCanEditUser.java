package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;

import org.jdom.Element;

/**
 * this request can be used by the client to determine if the user has permission to edit users.
 * 
 */
public class RequestCanEditUser implements InterfaceRequestXml
{

	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "can-edit-user";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		User user = RequestsCommonData.getUserLoggedIn(request);
		// Editing users needs administrate-execute on all I3 technology proxies; success returns
		// an empty response.
		if (user.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_EXECUTE))
		{
			return;
		}
		UiMessage message = new UiMessage(17812);
		// The refusal is reported as an exception, so a client learns the answer from whether the
		// request failed.
		throw new InfraException(message);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
