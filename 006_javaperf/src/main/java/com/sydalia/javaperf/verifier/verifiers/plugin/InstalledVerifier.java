/*
 * Reports installed releases and patches by capturing PlugInTool.ls output in an in-memory buffer
 * and attaching it as a stream message under a fixed banner; verify returns true whenever ls
 * returns normally.
 */
package com.sydalia.javaperf.verifier.verifiers.plugin;

import com.sydalia.javaperf.plugin.PlugInTool;
import com.sydalia.javaperf.verifier.AbstractVerifier;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.StreamMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

public class InstalledVerifier extends AbstractVerifier {
    public String getDetails() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public boolean verify() throws VerifierException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final PrintStream out = new PrintStream(buffer);
        List list = new LinkedList();

        PlugInTool plugInTool = new PlugInTool();
        plugInTool.ls(list, out);
        // Closing flushes the PrintStream, so the buffer holds all the ls output before the
        // message reads it.
        out.close();
        messageContext.add(new StreamMessage() {
            @Override
            protected void dumpHeader(PrintWriter out) {
                out.println("=========================================================");
                out.println("Installed Releases and Patches");
                out.println("=========================================================");
            }

            @Override
            protected InputStream getInputStream() throws Exception {
                // Each call returns a new stream over a copy of the buffer's bytes, so the content
                // can be read more than once.
                return new ByteArrayInputStream(buffer.toByteArray());
            }
        });
        messageContext.setResult(true);
        return true;
    }
}
