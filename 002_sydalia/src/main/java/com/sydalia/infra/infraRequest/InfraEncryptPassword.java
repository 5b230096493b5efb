package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.cli.ProductCliAction;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Answers "in-encrypt-password": encrypts the clear password it is given with the current
 * encryption and returns the result.
 */
public class InfraEncryptPassword extends ProductCliAction
{
	public static final String REQUEST_TYPE = "in-encrypt-password";

	public static final String PASSWORD = "password";

	protected void doCli() throws PssInternalException
	{
		// The password parameter is taken as clear text. Only its encrypted form goes into the
		// reply message.
		String clearPassword = getParameters().getPasswordParameterValueAsClear(PASSWORD, true);
		addMessage(new UiMessage(new I3Encrypt().encrypt(clearPassword)));
	}

	protected void verifyPermission() throws PssInternalException
	{
	}
}
