/*
 * Handles a "delete-user" request by reading the target user id and the logged-in user from the
 * request and passing both to Users.deleteUser. Nothing is written to the response and
 * getReturnedStream returns null.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

/**
 * delete a user and its roles.
 *
 */
public class RequestDeleteUser implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "delete-user";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		User loggedInUser = RequestsCommonData.getUserLoggedIn(request);
		int userId = RequestsCommonData.getUserIdParameter(request);
		// The logged-in user is passed along with the id, so deleteUser receives who asked for the
		// deletion as well as whom to delete.
		Users.getInstance().deleteUser(userId, loggedInUser);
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
