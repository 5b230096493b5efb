package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.security.MessageDigest;

/**
 * The AES method with the key built into the product, for values encrypted before an
 * installation has keys of its own.
 */
public class EncryptionMethodAesBuiltin extends EncryptionMethodAesKey
{
    public EncryptionMethodAesBuiltin() throws PssInternalException
    {
	super(getBuiltinKey());
    }

    private static byte[] getBuiltinKey() throws PssInternalException
    {
	try
	{
	    // SHA-256 gives 32 bytes, an AES-256 key. The text is fixed, so the key is the same on
	    // every installation.
	    return MessageDigest.getInstance("SHA-256").digest(new EnhancedString("i3 built-in password encryption").getBytes());
	}
	catch (Exception e)
	{
	    // Thrown only when the runtime lacks SHA-256.
	    throw new InfraException(e, "no SHA-256 digest");
	}
    }
}
