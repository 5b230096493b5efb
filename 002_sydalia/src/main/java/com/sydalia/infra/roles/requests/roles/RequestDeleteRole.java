/*
 * Handles a delete-role request by reading the logged-in user and the role id from the request
 * element and asking the Roles singleton to delete that role; the response element is left
 * untouched.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteRole implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "delete-role";

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
 		User userLoogedIn = RequestsCommonData.getUserLoggedIn(requestElement);
 		int id = RequestsCommonData.getRoleId(requestElement);
		
 		Roles.getInstance().deleteRole(id, userLoogedIn, true);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
