/*
 * Encrypts bytes written to it with AES before passing them to a wrapped stream. Writes, flush and
 * close go to a CipherOutputStream built from an encrypt-mode cipher taken from an AESKey.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.shared.util.communication.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * AES Crypt Output Stream
 *
 */
public class AESOutputStream extends OutputStream
{
    private CipherOutputStream m_stream;

    public AESOutputStream(OutputStream orig, AESKey key)
            throws CommunicationException
    {
        Cipher cipher = key.getCipher(Cipher.ENCRYPT_MODE);

        m_stream = new CipherOutputStream(orig, cipher);
    }

    public void write(int i)
            throws IOException
    {
        m_stream.write(i);
    }

    public void write(byte[] buffer)
            throws IOException
    {
        // Zero-length writes are dropped here and in the ranged write, so the cipher stream is
        // only called with data.
        if (buffer.length != 0)
        {
            m_stream.write(buffer);
        }
    }

    public void write(byte[] buffer, int off, int len)
            throws IOException
    {
        if (len != 0)
        {
            m_stream.write(buffer, off, len);
        }
    }

    public void close()
            throws IOException
    {
        // Closing the cipher stream also closes the wrapped stream.
        m_stream.close();
    }

    public void flush()
            throws IOException
    {
        m_stream.flush();
    }
}
