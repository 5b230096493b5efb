/*
 * Variant of the keyed AES handler that uses the "D_" prefix and EncryptionMethodAesDefaultKey for
 * the cipher work. That prefix makes the inherited parsing and key naming include a site hash.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.methods.EncryptionMethodAesDefaultKey;
import com.sydalia.shared.util.exception.PssInternalException;

public class EncryptionHandlerAesDefaultKey extends EncryptionHandlerAesKey
{
    public static final String PREFIX_DEFAULT = "D_";

    /**
     * EncryptionHandlerAesKey compares this value against PREFIX_DEFAULT to switch on its hash
     * handling.
     */
    protected String getPrefix()
    {
	return PREFIX_DEFAULT;
    }

    protected String doEncrypt(String key, String data)
	throws PssInternalException
    {
	return new EncryptionMethodAesDefaultKey(key).encrypt(data);
    }

    protected String doDecrypt(String key, String data)
	throws PssInternalException
    {
	return new EncryptionMethodAesDefaultKey(key).decrypt(data);
    }

    public String getNiceName()
    {
	return "aes-key";
    }
}
