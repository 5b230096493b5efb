package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The AES method of the default key, which is generated for each installation. Its text holds a
 * '_' between the IV and the encrypted bytes, the one more '_' that the default key handler's
 * encrypted form has.
 */
public class EncryptionMethodAesDefaultKey extends EncryptionMethodAesKey
{
    public EncryptionMethodAesDefaultKey(String hexKey) throws PssInternalException
    {
	super(hexKey);
    }

    public String encrypt(String data) throws PssInternalException
    {
	String text = super.encrypt(data);
	// The first 32 hex characters are the 16-byte IV, giving the form IV hex, '_', then the
	// encrypted hex.
	return text.substring(0, 32) + '_' + text.substring(32);
    }

    public String decrypt(String data) throws PssInternalException
    {
	// Every '_' can be removed, because the hex text holds none of its own.
	return super.decrypt(data.replace("_", ""));
    }
}
