/*
 * Loads a 32-byte key file, using the first 16 bytes as an AES-128 key and the next 16 as the
 * initialisation vector, and hands out ciphers set up with them. The constructor reads the file
 * once. getCipher may then be called any number of times, and each call returns a new
 * AES/CFB/NoPadding cipher for the requested mode, so ciphertext is as long as plaintext.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.infra.encryption.EncryptionNotSupportedException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * this is a wrapper for AES encryption, key and initialization vector
 *
 */
public class AESKey
{
    private byte[] m_iv = new byte[16];
    private byte[] m_key = new byte[16];

    public AESKey(String fileName)
            throws PssInternalException
    {
        try
        {
            FileInputStream fin = new FileInputStream(fileName);
            // The key is read before the IV, so the file must hold them in that order; any bytes
            // after the first 32 are ignored.
            readBuffer(fin, m_key);
            readBuffer(fin, m_iv);
            fin.close();
        }
        catch (Exception e)
        {
            throw new CommunicationException("crypt key file (" +
                    fileName + ") cannot be loaded", e);
        }
    }

    private void readBuffer(InputStream in, byte[] buffer)
            throws CommunicationException
    {
        int readLeft = buffer.length;
        int amount;
        int offset = 0;

        // Loops because a read may return fewer bytes than asked for; a file shorter than the
        // buffer reaches end of file and throws rather than leaving part of the buffer unfilled.
        while (readLeft > 0)
        {
            try
            {
                amount = in.read(buffer, offset, readLeft);
            }
            catch (IOException e)
            {
                throw new CommunicationException(
                        "unexpected error on crypt key file", e);
            }

            if (amount == -1)
            {
                throw new CommunicationException(
                        "unexpected eof on crypt key file. key file might be corrupted");
            }

            offset += amount;
            readLeft -= amount;
        }
    }

    public Cipher getCipher(int cryptMode)
            throws CommunicationException
    {
        try
        {
            byte[] useIv = m_iv;
            byte[] useKey = m_key;

            byte[] ivCopy = new byte[useIv.length];
            byte[] keyCopy = new byte[useKey.length];

            System.arraycopy(useIv, 0, ivCopy, 0, useIv.length);

            System.arraycopy(useKey, 0, keyCopy, 0, useKey.length);

            IvParameterSpec iv = new IvParameterSpec(ivCopy);

			SecretKeySpec secretKey = new SecretKeySpec(keyCopy, "AES");

			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");

            cipher.init(cryptMode, secretKey, iv);

            return cipher;
        }
        catch (Throwable e)
        {
            // If the helper call returns normally, null is returned instead of a cipher; whatever
            // the helper throws is wrapped in a CommunicationException.
            try
            {
                EncryptionNotSupportedException.verifyCommunicationSupported(e);

                return null;
            }
            catch (Throwable e2)
            {
                throw new CommunicationException("error in aes encryption", e2);
            }
        }
    }
}
