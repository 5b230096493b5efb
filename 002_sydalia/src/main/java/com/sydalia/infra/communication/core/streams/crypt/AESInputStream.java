/*
 * Decrypts bytes read from a wrapped stream with AES by passing every read and close to a
 * CipherInputStream built from a decrypt-mode cipher taken from an AESKey.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.shared.util.communication.CommunicationException;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * AES Crypt Input Stream
 *
 */
public class AESInputStream extends InputStream
{
    private CipherInputStream m_stream;

    public AESInputStream(InputStream orig, AESKey key)
            throws CommunicationException
    {
        Cipher cipher;

            // Each stream gets its own cipher, newly initialised with the key's IV, so decryption
            // starts at the beginning of the CFB stream.
            cipher = key.getCipher(Cipher.DECRYPT_MODE);
            m_stream = new CipherInputStream(orig, cipher);
    }

    public int read()
            throws IOException
    {
        return m_stream.read();
    }

    public int read(byte[] buffer)
            throws IOException
    {
        return m_stream.read(buffer);
    }

    public int read(byte[] buffer, int off, int len)
            throws IOException
    {
        return m_stream.read(buffer, off, len);
    }

    public void close()
            throws IOException
    {
        m_stream.close();
    }
}
