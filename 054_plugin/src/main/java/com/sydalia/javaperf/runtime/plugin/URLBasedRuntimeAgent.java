/*
 * Acts as a remote runtime agent whose server is reached through the channel layer rather than a
 * raw socket. The location string is parsed into a RuntimeAgentURL when the agent is built, so a
 * malformed location fails at once with MalformedURLException. On connect, ChannelManager opens a
 * channel for the URL's channel ID, and the channel's streams are wrapped in buffered object
 * streams. dumpOn prints the location.
 */
package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.lib.io.OutputStreamUtilities;
import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelManager;
import com.sydalia.javaperf.runtime.ClientType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;

class URLBasedRuntimeAgent extends AbstractRemoteRuntimeAgent {

    /**
     * Parsed once in the constructor and reused for every connection this agent makes.
     */
    private final RuntimeAgentURL location;

    URLBasedRuntimeAgent(String location, ClientType clientType) throws MalformedURLException {
        super(clientType);
        this.location = new RuntimeAgentURL(location);
    }

    protected ServerConnection createServerConnection() throws IOException {
        return new ServerConnectionImpl();
    }

    public void dumpOn(PrintWriter out, String indent) {
        out.print(getClass().getName());
	out.println(" {");
	out.print(indent);
        out.print("remote ");
        // Written through the URL's own string form.
        out.print(location);
        out.println(";");
        out.print(indent);
        out.println("}");
    }

    private class ServerConnectionImpl extends ServerConnection {

        private ObjectInputStream in;
        private ObjectOutputStream out;

        ServerConnectionImpl() throws IOException {
        }

        public void connect() throws IOException {
            ChannelManager channelManager = ChannelManager.getInstance();
            // The channel is held only in this local variable; afterwards it is reached only
            // through the streams built on it.
            Channel channel = channelManager.connect(location.createChannelID());
            // 0x10000 gives a 65536-byte buffer. Because of this buffering, the stream header
            // would sit in the buffer without the flush below, and the peer's ObjectInputStream
            // would never see it.
            out = new ObjectOutputStream(new BufferedOutputStream(channel.getOutputStream(), 0x10000));
            out.flush(); // send the stream header before waiting for the peer's
            in = new ObjectInputStream(new BufferedInputStream(channel.getInputStream(), 0x10000));
            super.connect();
        }

        public ObjectInputStream getInputStream() { return in; }

        public ObjectOutputStream getOutputStream() { return out; }

        /**
         * Only the object streams are closed here. Closing each one also closes the channel stream
         * it wraps, and no separate channel reference is kept.
         */
        public void close() {
            InputStreamUtilities.close(in);
            OutputStreamUtilities.close(out);
        }

    }
    
}
