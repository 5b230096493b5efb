package com.sydalia.shared.util.encryption;

import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Encrypts passwords with the encryption that the settings name as current, and decrypts a value
 * with the handler that its prefix names.
 */
public class I3Encrypt
{
	/**
	 * The encrypted value names its method in its prefix, which decrypt reads back.
	 */
	public String encrypt(String data) throws PssInternalException
	{
		String current = new EncryptionSettings().getCurrentEncryption();
		return new FactoryEncryptionHandler().produceHandler(current).encrypt(data);
	}

	public String decrypt(String data) throws PssInternalException
	{
		// The handler is picked from the value, not from the settings. A value encrypted under an
		// earlier current method is decrypted by that method.
		return new FactoryEncryptionHandler().produceHandler(data).decrypt(data);
	}

	/**
	 * Encrypts with the built-in internal method, whatever the settings name as current.
	 */
	public String encryptI3Internal(String data) throws PssInternalException
	{
		return new EncryptionHandlerI3Internal().encrypt(data);
	}
}
