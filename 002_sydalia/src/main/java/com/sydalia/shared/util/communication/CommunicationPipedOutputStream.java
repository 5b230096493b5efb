package com.sydalia.shared.util.communication;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a CommunicationPipedInputStream: bytes written here are read from the pipe,
 * and close tells the reader that no more will come.
 */
public class CommunicationPipedOutputStream extends OutputStream {
    private CommunicationPipedInputStream sink;

    public CommunicationPipedOutputStream(CommunicationPipedInputStream snk) throws IOException {
        connect(snk);
    }

    /**
     * One writer per pipe: a second connect of this stream, or a connect to a sink that is already
     * connected, throws.
     */
    synchronized void connect(CommunicationPipedInputStream snk) throws IOException {
        if (snk == null) {
            throw new NullPointerException();
        } else if (sink != null || snk.connected) {
            throw new IOException("Already connected");
        }
        sink = snk;
        snk.connected = true;
    }

    public void write(int b) throws IOException {
        if (sink == null) {
            throw new IOException("Pipe not connected");
        }
        sink.writeToBuffer(b);
    }

    public void write(byte b[], int off, int len) throws IOException {
        if (sink == null) {
            throw new IOException("Pipe not connected");
        }
        sink.writeToBuffer(b, off, len);
    }

    /**
     * Wakes a reader waiting for data.
     */
    public void flush() throws IOException {
        if (sink != null) {
            // notifyAll may only be called while holding the sink's monitor.
            synchronized (sink) {
                sink.notifyAll();
            }
        }
    }

    public void close() throws IOException {
        if (sink != null) {
            // Tells the reader that no more data will come.
            sink.writeToBufferLast();
        }
    }
}
