package com.sydalia.infra.encryption.handlers;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An encryption of passwords: values it encrypts start with its tag, so that the factory finds
 * it again to decrypt them. A handler that needs a key names it and generates it.
 */
public abstract class EncryptionHandler
{
    /**
     * The result must start with the handler's tag, or the factory cannot find this handler to
     * decrypt it.
     */
    public abstract String encrypt(String data) throws PssInternalException;

    /**
     * Takes a value that this handler's encrypt produced.
     */
    public abstract String decrypt(String data) throws PssInternalException;

    /**
     * @return the name that the encryption settings keep the handler's key under
     */
    public abstract String generateKeyName() throws PssInternalException;

    /**
     * @return a new key, empty for a handler without one
     */
    public abstract String generateKey() throws PssInternalException;

    /**
     * @return the name the CLI selects the handler by
     */
    public abstract String getNiceName();
}
