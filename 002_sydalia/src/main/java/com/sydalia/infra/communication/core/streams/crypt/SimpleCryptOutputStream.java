package com.sydalia.infra.communication.core.streams.crypt;

import java.io.IOException;
import java.io.OutputStream;

public class SimpleCryptOutputStream extends OutputStream
{
    private OutputStream origOutput;
    private byte key;
    /**
     * Reused scratch space, so the caller's array is never modified. Writes longer than 64000
     * bytes get a temporary array instead.
     */
    private byte[] allocatedBuffer = new byte[64000];

    public SimpleCryptOutputStream(OutputStream _origOutput, String cryptKey)
    {
        origOutput = _origOutput;

        // makes a key out of the first and last char in the string
        byte keyByte = cryptKey.getBytes()[0];
        keyByte ^= cryptKey.getBytes()[cryptKey.length() - 1];

        // this is done because 0 would not crypt (a[i] ^ 0)
        keyByte += 0x71;

        // Same derivation as SimpleCryptInputStream, and both sides must match for data to
        // round-trip. cryptKey must not be empty.
        if (keyByte == 0)
        {
            keyByte = 0x71;
        }

        key = keyByte;
    }

    public void flush()
            throws IOException
    {
        origOutput.flush();
    }

    public void write(int val)
            throws IOException
    {
        // Only the low byte of val is written, as OutputStream.write(int) requires.
        origOutput.write((val ^ key) & 0xFF);
    }

    public void write(byte[] buffer)
            throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    /**
     * Synchronized because every call shares allocatedBuffer.
     */
    public synchronized void write(byte[] buffer, int off, int len)
            throws IOException
    {
        // if the buffer allocated is smaller than requested,
        //  increase temporarly the size
        byte[] newBuf;

        if (len > allocatedBuffer.length)
            newBuf = new byte[len];
        else newBuf = allocatedBuffer;

        int origOffset = off;

        for (int i = 0; i < len; i++)
        {
            newBuf[i] = (byte) (buffer[origOffset++] ^ key);
        }

        origOutput.write(newBuf, 0, len);
    }

    public void close()
            throws IOException
    {
        origOutput.close();
        allocatedBuffer = null;
        origOutput = null;
    }
}
