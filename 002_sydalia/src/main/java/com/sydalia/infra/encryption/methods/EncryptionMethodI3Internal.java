package com.sydalia.infra.encryption.methods;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The internal method, which needs no stored key: values are tagged "_EncryptI3_X_" and
 * encrypted with the built-in key. A value without the tag was not encrypted by it and is refused.
 */
public class EncryptionMethodI3Internal
{
    /**
     * The tag is the handler's prefix after the common encryption prefix; decrypt() accepts only
     * values that begin with exactly this text.
     */
    private static final String TAG = FactoryEncryptionHandler.ENCRYPTION_PREFIX + EncryptionHandlerI3Internal.PREFIX;

    public String encrypt(String data) throws PssInternalException
    {
	return TAG + new EncryptionMethodAesBuiltin().encrypt(data);
    }

    public String decrypt(String data) throws PssInternalException
    {
	// The tag is cut off before decrypting, so the built-in AES method only gets the text it
	// produced itself.
	if (!data.startsWith(TAG))
	    throw new InfraException(null, "the value is not encrypted by a known encryption");
	return new EncryptionMethodAesBuiltin().decrypt(data.substring(TAG.length()));
    }
}
