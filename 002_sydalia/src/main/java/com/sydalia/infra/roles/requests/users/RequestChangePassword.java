/*
 * Handles a "user-change-password" request for the logged-in user. doWork refuses the change when
 * LDAP management is on and the user is not an admin. It then converts the current, new and
 * confirmation passwords from EncryptionHandlerI3Internal form to I3Encrypt form through
 * updateEncryption, checks through checkConfirmed that the new password and its confirmation
 * match, and finally calls Users.changePassword. The response stays empty and getReturnedStream
 * returns null.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

/**
 * change password for the logged in user.
 *
 */
public class RequestChangePassword implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "user-change-password";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{

		User logedInUser = RequestsCommonData.getUserLoggedIn(request);

		// Admin users pass this check even when LDAP management is on. For any other user under
		// LDAP management, error number 17889 is set on the exception before it is thrown.
		if (!logedInUser.adminUser() && LDAPServices.isUsingLDAPManagment())
		{
			InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, "
					+ "cannot change user password.");
			e.setErrorNumber(17889);
			throw e;
		}

		String passwordEncrypted = RequestsCommonData.getUserPasswordParameter(request);
		passwordEncrypted = this.updateEncryption(passwordEncrypted);

		String passwordNewEncrypted = request.getChildText("new-password");
		passwordNewEncrypted = this.updateEncryption(passwordNewEncrypted);

		String passwordNewConfirmEncrypted = request.getChildText("new-password-confirm");
		passwordNewConfirmEncrypted = this.updateEncryption(passwordNewConfirmEncrypted);

		// The confirmation is compared before changePassword runs, so a mismatch throws and
		// changePassword is never reached.
		this.checkConfirmed(passwordNewEncrypted, passwordNewConfirmEncrypted);
		Users.getInstance().changePassword(logedInUser, passwordEncrypted, passwordNewEncrypted);
	}

	/**
	 * checks that the 'new password' and the 'new password confirm' are identical.
	 * 
	 * @param passwordNewEncrypted
	 *            (in)
	 * @param passwordNewConfirmEncrypted
	 *            (in)
	 * @throws PssInternalException
	 *             for encryption exception, or when they are not identical
	 */
	private void checkConfirmed(String passwordNewEncrypted, String passwordNewConfirmEncrypted) throws PssInternalException
	{
		I3Encrypt encrypt = new I3Encrypt();
		// The two values are compared as clear text after decrypting, not as cipher text, so equal
		// passwords match even if their encrypted forms differ.
		String clear1 = encrypt.decrypt(passwordNewEncrypted);
		String clear2 = encrypt.decrypt(passwordNewConfirmEncrypted);
		if (clear1.equals(clear2))
		{
			return;
		}

		throw new InfraException(17884, "The 'confirm password' must be identicale to the 'New password'");
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/**
	 * updates the encryption.
	 * 
	 * @param passwordEncrypted
	 *            (in)
	 * @return the updated encryption
	 * @throws PssInternalException
	 *             for error in encryption
	 */
	private String updateEncryption(String passwordEncrypted) throws PssInternalException
	{
		// Decrypts with the request-side handler and re-encrypts with I3Encrypt, so each value
		// this method returns is in the form that checkConfirmed and changePassword receive.
		String updated = new EncryptionHandlerI3Internal().decrypt(passwordEncrypted);
		updated = new I3Encrypt().encrypt(updated);
		return updated;
	}

}
