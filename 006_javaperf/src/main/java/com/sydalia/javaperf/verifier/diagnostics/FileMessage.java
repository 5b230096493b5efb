package com.sydalia.javaperf.verifier.diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * FileMessage extends StreamMessage. It is used to capture the contents of a
 * named file.
 * 
 * @see Message
 * @see StreamMessage
 */

public class FileMessage extends StreamMessage
{

    /**
     * Constructs a FileMessage with a JDK <code>File</code>.
     * 
     */

    public FileMessage(File file)
    {
        this.file = file;
    }

    protected void dumpHeader(PrintWriter out)
    {
        // The banner shows the file path so separate file dumps can be told apart in one output.
        out.println("=========================================================");
        out.println("[Beginning File " + file + "]");
        out.println("=========================================================");
    }

    /**
     * A new stream is opened on every call; StreamMessage.dump closes it.
     */
    protected InputStream getInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    private final File file;

}
