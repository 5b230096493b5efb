/*
 * Encrypts and decrypts text with AES in CBC mode using one fixed key. encrypt puts a fresh IV in
 * front of the cipher bytes and hex-encodes both. decrypt splits the first 16 bytes back off as
 * the IV.
 */
package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a key given as hex text. The cipher text is the hex text of a
 * random IV followed by the encrypted UTF-8 bytes, so it holds no '_'.
 */
public class EncryptionMethodAesKey
{
    /**
     * Sixteen bytes is the AES block size, which CBC needs for its IV.
     */
    private static final int IV_LENGTH = 16;

    private byte[] m_key;

    public EncryptionMethodAesKey(String hexKey) throws PssInternalException
    {
	this(new EnhancedString(hexKey).toHexBytes());
    }

    protected EncryptionMethodAesKey(byte[] key)
    {
	m_key = key;
    }

    public String encrypt(String data) throws PssInternalException
    {
	try
	{
	    byte[] iv = new byte[IV_LENGTH];
	    // A new random IV on each call makes the same text encrypt differently each time.
	    new SecureRandom().nextBytes(iv);
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m_key, "AES"), new IvParameterSpec(iv));
	    byte[] encrypted = cipher.doFinal(new EnhancedString(data).getBytes());
	    // The layout is IV then cipher bytes. For example, 5 bytes of text pad to one 16-byte
	    // block, giving 32 bytes, or 64 hex characters.
	    byte[] result = new byte[IV_LENGTH + encrypted.length];
	    System.arraycopy(iv, 0, result, 0, IV_LENGTH);
	    System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
	    return EnhancedString.fromHexBytes(result);
	}
	catch (PssInternalException e)
	{
	    // Errors already of this type pass through unchanged; other exceptions are wrapped as
	    // encryption failures.
	    throw e;
	}
	catch (Exception e)
	{
	    throw new InfraException(e, "encryption failed");
	}
    }

    public String decrypt(String data) throws PssInternalException
    {
	try
	{
	    byte[] bytes = new EnhancedString(data).toHexBytes();
	    // Without at least one byte past the IV there is nothing to decrypt, so such input is
	    // rejected before the cipher runs.
	    if (bytes.length <= IV_LENGTH)
		throw new InfraException(null, "encrypted text too short");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    // The IV is read from the first 16 bytes and only the rest is decrypted. A wrong key or
	    // damaged text fails in doFinal and is reported as a decryption failure.
	    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(m_key, "AES"), new IvParameterSpec(bytes, 0, IV_LENGTH));
	    byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
	    return EnhancedString.fromBytes(decrypted);
	}
	catch (PssInternalException e)
	{
	    throw e;
	}
	catch (Exception e)
	{
	    throw new InfraException(e, "decryption failed");
	}
    }
}
