/*
 * Updates a user's name, password and roles from a "set-user-details" request, and passes the
 * logged-in user along to the update.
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

public class RequestSetUserDetails implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "set-user-details";

	public void doWork(Element request, Element response) throws Throwable
	{
		// get parameters
		User loggedInUser = RequestsCommonData.getUserLoggedIn(request);
		int userId = RequestsCommonData.getUserIdParameter(request);
		String userName = RequestsCommonData.getUserNameParameter(request);
		// User id, name, password and roles all come from request parameters; a missing password
		// stays null and reaches updateUser as null.
		String newPasswordEncrypted = RequestsCommonData.getUserPasswordParameter(request);

		// re-encrypt only if a new password was given
		if (newPasswordEncrypted != null)
		{
			// The incoming password is first decrypted with the internal handler, then encrypted
			// again with I3Encrypt, so updateUser gets it in I3Encrypt form.
			newPasswordEncrypted = new EncryptionHandlerI3Internal().decrypt(newPasswordEncrypted);
			newPasswordEncrypted = new I3Encrypt().encrypt(newPasswordEncrypted);
		}

		// get roles for specific user
		UserRoles userRoles = RequestsCommonData.getUserRoles(request);

		// save the user details
		Users.getInstance().updateUser(userId, userName, newPasswordEncrypted, userRoles, loggedInUser);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
