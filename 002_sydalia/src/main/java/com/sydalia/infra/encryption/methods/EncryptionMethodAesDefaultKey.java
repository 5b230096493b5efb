package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The AES method of the default key, which is generated for each installation.
 */
public class EncryptionMethodAesDefaultKey extends EncryptionMethodAesKey
{
    public EncryptionMethodAesDefaultKey(String hexKey) throws PssInternalException
    {
	super(hexKey);
    }
}
