/*
 * Reports whether the user named by the request's user-id parameter is an I3 manager, as a single
 * "is-i3-manager" element whose text is "true" or "false".
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestIsI3Manager implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "is-i3-manager";

	public void doWork(Element request, Element response) throws Throwable
	{
		Element child;
		int userId = RequestsCommonData.getUserIdParameter(request);
		User user = Users.getInstance().loadUserById(userId);

		boolean isI3Manager = user.isI3Manager();

		child = new Element("is-i3-manager").setText(Boolean.toString(isI3Manager));
		response.addContent(child);
	}

	/**
	 * Returns null; the whole reply is written into the response element by doWork.
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
