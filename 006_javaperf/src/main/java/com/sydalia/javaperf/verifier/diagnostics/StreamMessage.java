package com.sydalia.javaperf.verifier.diagnostics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * A StreamMessage extends Message, specifically one that is capable of being
 * dumped to a PrintWriter. This capability is implemented as a template method
 * that should apply to all Stream messages.
 * 
 * @see Message
 * @see MessageContext
 */

public abstract class StreamMessage extends Message
{

    /**
     * Call dump with a PrintWriter to dump a StreamMessage.
     * Errors while opening or reading the stream are ignored.
     * 
     */

    public void dump(PrintWriter out)
    {
        // The header is written even when the stream cannot be opened.
        dumpHeader(out);
        try
        {
            BufferedReader in = null;
            try
            {
                String line;
                in = new BufferedReader(new InputStreamReader(getInputStream()), 32768);
                while (null != (line = in.readLine()))
                {
                    // Every content line is prefixed so streamed text stands apart from other
                    // output.
                    out.print("[STREAM] ");
                    out.println(line);
                }
            }
            finally
            {
                try
                {
                    // Closing errors are swallowed so they cannot hide the outcome of the read
                    // loop.
                    if (in != null)
                        in.close();
                }
                catch (Throwable ignored)
                {
                }
            }

        }
        catch (Throwable ignored)
        {
        }
    }

    protected abstract void dumpHeader(PrintWriter out);

    protected abstract InputStream getInputStream() throws Exception;

}
