/*
 * Manages one TCP connection to a collector. open connects, turns linger off and no-delay on, and
 * sends a handshake: a fixed 12-character prefix, then the JVM id, then a carriage return. It then
 * reads a two-byte reply that decides whether the connection is kept. The connected flag stops
 * open from connecting again while a session is live, and close or a failed handshake clears it.
 * The stream accessors and flush return null or do nothing until open has created a socket, so
 * callers must open first.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.log.FatalConnectException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

public class OutputBuffer {
    private static final Trace trace;
    private static final String LOGGER_CONN_ID = "Logger      ";
    private Socket socket;
    private boolean autoReconnect;
    private boolean connected;

    public OutputBuffer() {
        super();
        this.connected = false;
    }

    /**
     * Needs a prior open, because socket is null until open assigns it.
     */
    public void close() throws IOException {
        this.socket.close();
        this.connected = false;
    }

    /**
     * Returns at once if a session is already live. An I/O failure comes out as a ConnectException
     * carrying the original message. A reply other than the accepted code closes the socket and
     * throws FatalConnectException.
     */
    public void open(final String host, final int port, final String jvmid) throws IOException {
        if (this.connected) {
            return;
        }
        OutputBuffer.trace.log(TraceLevel.DEBUG, "Connecting to collector...");
        final byte[] response;
        try {
            this.socket = new Socket(host, port);
            this.socket.setSoLinger(false, 0);
            this.socket.setTcpNoDelay(true);
            // Set before the handshake so getOutputStream/flush see a live socket; an I/O
            // failure below closes the socket and clears the flag again.
            this.connected = true;
            OutputBuffer.trace.log(TraceLevel.DEBUG, "Sending handshake");
            final StringBuffer sb = new StringBuffer("Logger      ").append(jvmid).append('\r');
            this.getOutputStream().write(sb.toString().getBytes());
            this.flush();
            OutputBuffer.trace.log(TraceLevel.DEBUG, "Waiting on collector handshake response");
            response = new byte[2];
            this.getInputStream().read(response, 0, 2);
        }
        catch (IOException ioe) {
            // If the Socket constructor itself throws, the flag is still false and nothing is
            // closed. After the flag is set, the half-open socket is closed and the flag is
            // cleared before rethrowing.
            if (this.connected) {
                try {
                    this.socket.close();
                }
                catch (IOException ignored) {
                }
                this.connected = false;
            }
            throw new ConnectException(new StringBuffer().append("Unable to connect to collector: ").append(ioe.getMessage()).toString());
        }
        // The accepted code keeps the socket open and leaves connected true.
        if (response[0] == 79 && response[1] == 75) {
            return;
        }
        // Each known refusal closes the socket first, so a later open starts from a disconnected
        // state.
        if (response[0] == 65 && response[1] == 67) {
            this.close();
            throw new FatalConnectException(new StringBuffer().append("Collector refused connection due to existing connection for JVM ID: ").append(jvmid).toString());
        }
        if (response[0] == 73 && response[1] == 73) {
            this.close();
            throw new FatalConnectException(new StringBuffer().append("Collector refused connection due to invalid JVM ID: ").append(jvmid).toString());
        }
        // Any other reply is reported as its two bytes cast to characters.
        this.close();
        throw new FatalConnectException(new StringBuffer().append("Collector refused connection with reponse code: ").append((char)response[0]).append((char)response[1]).toString());
    }

    public InputStream getInputStream() throws IOException {
        if (this.socket != null) {
            return this.socket.getInputStream();
        }
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        if (this.socket != null) {
            return this.socket.getOutputStream();
        }
        return null;
    }

    public void flush() throws IOException {
        if (this.socket != null) {
            this.socket.getOutputStream().flush();
        }
    }

    public void setAutoReconnect(final boolean b) {
        this.autoReconnect = b;
    }

    public boolean isAutoReconnect() {
        return this.autoReconnect;
    }

    static {
        trace = Trace.getInstance(OutputBuffer.class);
    }
}
