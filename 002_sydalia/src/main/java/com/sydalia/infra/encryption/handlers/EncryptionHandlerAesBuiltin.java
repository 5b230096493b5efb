/*
 * Password handler for the "M_" format. encrypt delegates to EncryptionMethodAesBuiltin and tags
 * the cipher with the factory prefix plus "M_", and decrypt strips that tag before delegating. Any
 * failure in either direction is passed to verifyPasswordSupported, which throws.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.EncryptionNotSupportedException;
import com.sydalia.infra.encryption.methods.EncryptionMethodAesBuiltin;
import com.sydalia.shared.util.exception.PssInternalException;

public class EncryptionHandlerAesBuiltin extends EncryptionHandler
{
    public static final String PREFIX = "M_";

    public String decrypt(String data) throws PssInternalException
    {
	try
	{
	    // This is the length of "_EncryptI3_M_", 13 characters. Input shorter than that fails in
	    // substring and ends up in the catch.
	    int prefixLength = (FactoryEncryptionHandler.ENCRYPTION_PREFIX + PREFIX).length();
	    data = data.substring(prefixLength);
	    return new EncryptionMethodAesBuiltin().decrypt(data);
	}
	catch(Throwable e)
	{
	    EncryptionNotSupportedException.verifyPasswordSupported(e);
	    // don't see this
	    return null;
	}
    }

    public String encrypt(String data) throws PssInternalException
    {
	try
	{
	    String cipher = new EncryptionMethodAesBuiltin().encrypt(data);
	    // The tag lets FactoryEncryptionHandler.produceHandler route this text back to this class.
	    return FactoryEncryptionHandler.ENCRYPTION_PREFIX + PREFIX + cipher;
	}
	catch(Throwable e)
	{
	    EncryptionNotSupportedException.verifyPasswordSupported(e);
	    // don't see this
	    return null;
	}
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
	return "aes-builtin";
    }
}
