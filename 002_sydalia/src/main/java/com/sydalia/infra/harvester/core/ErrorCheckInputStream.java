/*
 * wraps a reply stream whose first six characters are a status code. Before the first read the
 * code is consumed: "000000" lets the rest of the stream through, and any other code reads the
 * remainder as error text and raises it as an IOException.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.streams.StringStream;

import java.io.IOException;
import java.io.InputStream;

public class ErrorCheckInputStream extends InputStream
{
    private InputStream m_in;
    private boolean m_checkDone = false;

    public ErrorCheckInputStream(InputStream in)
    {
        m_in = in;
    }

    @Override
    public int read() throws IOException
    {
        doChecks();
        return m_in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        doChecks();
        return m_in.read(b, off, len);
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public void close() throws IOException
    {
        m_in.close();
    }

    public void doChecks() throws IOException
    {
        if (m_checkDone)
        {
            return;
        }
        // set before reading, so a failed check is not repeated and later reads pass straight
        // through to the wrapped stream.
        m_checkDone = true;
        String errorCode = "";

        for (int charNumber = 0; charNumber < 6; charNumber++)
        {
            int charRead = m_in.read();
            if (charRead == -1)
            {
                throw new IOException("unexpected EOF, while waiting for error code in stream");
            }
            // each byte becomes one char by a plain cast.
            errorCode += (char) charRead;
        }

        if (errorCode.equals("000000"))
        {
            return;
        }
        try
        {
            String errorDesc = new StringStream(m_in).loadAllToString();
            // this IOException is caught just below and wrapped in another one.
            throw new IOException("error (" + errorCode + ") in stream:" + errorDesc);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }
    }
}
