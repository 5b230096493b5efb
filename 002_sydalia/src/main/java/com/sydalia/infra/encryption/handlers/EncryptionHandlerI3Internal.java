/*
 * Handler for the "X_" format that passes data straight to EncryptionMethodI3Internal in both
 * directions, without adding or stripping the "_EncryptI3_X_" tag here. The factory registers it
 * both for that tag and as its default handler.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.util.exception.PssInternalException;

public class EncryptionHandlerI3Internal extends EncryptionHandler
{
    public static final String PREFIX = "X_";

    public String decrypt(String data) throws PssInternalException
    {
	return new EncryptionMethodI3Internal().decrypt(data);
    }

    public String encrypt(String data) throws PssInternalException
    {
	return new EncryptionMethodI3Internal().encrypt(data);
    }

    public String generateKeyName()
    {
	return FactoryEncryptionHandler.ENCRYPTION_PREFIX + PREFIX;
    }

    public String generateKey()
    {
	return "";
    }

    public String getNiceName()
    {
	return "i3-internal";
    }
}
