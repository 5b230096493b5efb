/*
 * Handles an "add-new-user" request: it reads the new user's name, password and roles from the
 * request and passes them, with the logged-in user, to Users.addNewUser. The password arrives
 * encrypted for EncryptionHandlerI3Internal and is converted to I3Encrypt form before being passed
 * on. The response stays empty and getReturnedStream returns null.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;

import java.io.InputStream;

import org.jdom.Element;

/**
 * adds a new user to CMO.
 *
 */
public class RequestAddNewUser implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "add-new-user";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		User loggedInUser = RequestsCommonData.getUserLoggedIn(request);
		String userName = RequestsCommonData.getUserNameParameter(request);
		String passwordEncrypted = RequestsCommonData.getUserPasswordParameter(request);
		// re-encrypt the password with I3Encrypt
		passwordEncrypted = new EncryptionHandlerI3Internal().decrypt(passwordEncrypted);
		// The decrypt must run first, because I3Encrypt is given the clear text produced on the
		// line above. addNewUser receives only the result of this encrypt.
		passwordEncrypted = new I3Encrypt().encrypt(passwordEncrypted);
		UserRoles userRoles = RequestsCommonData.getUserRoles(request);

		Users.getInstance().addNewUser(userName, passwordEncrypted, userRoles, loggedInUser);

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
