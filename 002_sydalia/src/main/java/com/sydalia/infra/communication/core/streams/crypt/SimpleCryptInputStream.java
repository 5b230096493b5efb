/*
 * Decodes a stream by XORing each byte with one key byte taken from a string, reversing
 * SimpleCryptOutputStream built from the same string. Once the stream is closed, reads return end
 * of stream.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import java.io.IOException;
import java.io.InputStream;

public class SimpleCryptInputStream extends InputStream
{
    private InputStream origInput;
    private byte key;
    private boolean closed = false;

    public SimpleCryptInputStream(InputStream _origInput, String cryptKey)
    {
        origInput = _origInput;

        // makes a key out of the first and last char in the string
        byte keyByte = cryptKey.getBytes()[0];
        // Example: "AB" gives 0x41 ^ 0x42 = 0x03, then 0x74 after adding 0x71; a one-character
        // string gives 0 here and so 0x71.
        keyByte ^= cryptKey.getBytes()[cryptKey.length() - 1];

        // this is done because 0 would not crypt (a[i] ^ 0 is a[i])
        keyByte += 0x71;

        // Byte addition wraps, so an XOR result of 0x8F becomes 0 and is replaced by 0x71.
        if (keyByte == 0)
        {
            keyByte = 0x71;
        }

        key = keyByte;
        key &= 0xFF;
    }

    public int read()
            throws IOException
    {
        if (closed)
        {
            return -1;
        }

        int i = origInput.read();

        if (i == -1)
        {
            return -1;
        }
        else
        {
            // The mask undoes sign extension of a negative key and keeps the result in 0 to 255,
            // so it cannot be mistaken for -1.
            return (i ^ key) & 0xFF;
        }
    }

    public int read(byte[] buffer)
            throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int off, int len)
            throws IOException
    {
        if (closed)
        {
            return -1;
        }

        int gotLen = origInput.read(buffer, off, len);

        // Only the gotLen bytes actually read are decoded; at end of stream gotLen is -1 and the
        // loop is skipped.
        for (int i = 0; i < gotLen; i++)
        {
            buffer[i + off] = (byte) (buffer[i + off] ^ key);
        }

        return gotLen;
    }

    public void close()
            throws IOException
    {
        closed = true;

        if (origInput != null)
        {
            origInput.close();
            origInput = null;
        }
    }
}
