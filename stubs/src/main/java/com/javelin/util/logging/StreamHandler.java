/*
 * Stand-in for com.javelin.util.logging.StreamHandler, a JDK 1.3-era copy of
 * java.util.logging that no registry serves: writes each formatted record to an output stream.
 */
package com.javelin.util.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class StreamHandler extends Handler {

    private OutputStream output;
    private Writer writer;
    private boolean headWritten;

    public StreamHandler() {
        setFormatter(new SimpleFormatter());
    }

    public StreamHandler(OutputStream out, Formatter formatter) {
        setFormatter(formatter);
        setOutputStream(out);
    }

    /** Closes the current stream (after its tail) and writes to the new one. */
    protected synchronized void setOutputStream(OutputStream out) {
        closeWriter();
        output = out;
        writer = new OutputStreamWriter(out);
        headWritten = false;
    }

    /** Writes the formatter's head once to the current stream. */
    protected synchronized void publishHead() {
        if (writer != null && !headWritten) {
            write(getFormatter().getHead(this));
            headWritten = true;
        }
    }

    public synchronized void publish(LogRecord record) {
        if (writer == null || !isLoggable(record)) {
            return;
        }
        publishHead();
        write(getFormatter().format(record));
        flush();
    }

    private void write(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeWriter() {
        if (writer == null) {
            return;
        }
        publishHead();
        write(getFormatter().getTail(this));
        flush();
        try {
            if (output != System.err && output != System.out) {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writer = null;
        output = null;
    }

    public synchronized void close() {
        closeWriter();
    }
}
