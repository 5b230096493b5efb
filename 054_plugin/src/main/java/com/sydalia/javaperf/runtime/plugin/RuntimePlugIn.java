/*
 * Serves as the runtime plug-in. It hands out runtime agents that reach a JVM over a socket,
 * through a URL or locally, and it answers incoming named channels. When initialized, it registers
 * itself as the factory for channels named after RuntimeAgent. Each accepted channel is then
 * handed to this same object, which runs a new RuntimeAgentHandler over the channel's streams and
 * closes the channel afterwards.
 */
package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelHandler;
import com.sydalia.javaperf.lib.rmi.ChannelHandlerFactory;
import com.sydalia.javaperf.lib.rmi.ChannelID;
import com.sydalia.javaperf.lib.rmi.ChannelManager;
import com.sydalia.javaperf.plugin.PlugInContext;
import com.sydalia.javaperf.runtime.AbstractRuntimePlugIn;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;

public class RuntimePlugIn extends AbstractRuntimePlugIn implements ChannelHandlerFactory, ChannelHandler {

    protected void initialize(PlugInContext plugInContext) throws Exception {
        super.initialize();
        // Registration comes after the inherited initialization, so this object can be asked for
        // channel handlers from this point on.
        ChannelManager.getInstance().getNamedChannelManager().registerChannelHandlerFactory("com.sydalia.javaperf.runtime.RuntimeAgent", this);
    }

    public RuntimeAgent connect(InetAddress host, int port, ClientType clientType) {
        return new SocketBasedRuntimeAgent(host, port, clientType);
    }

    public RuntimeAgent connect(String location, ClientType clientType) throws MalformedURLException {
        return new URLBasedRuntimeAgent(location, clientType);
    }

    public RuntimeAgent connect(ClientType clientType) {
        return new LocalRuntimeAgent(clientType);
    }

    /**
     * Runs on the calling thread until the handler returns, with a fresh handler each time, so no
     * per-connection state lives in this plug-in.
     */
    public void process(InputStream in, OutputStream out) throws IOException, ClassNotFoundException {
        new RuntimeAgentHandler(in, out).run();
    }

    /**
     * Ignores both arguments and returns this one shared instance for every channel, which works
     * because process keeps no state between calls.
     */
    public ChannelHandler createChannelHandler(ChannelID channelID, Channel channel) {
        return this;
    }

    /**
     * The finally block closes the channel on every path. An IOException still propagates to the
     * caller, while a ClassNotFoundException is only logged at ERROR.
     */
    public void processChannel(Channel channel) throws IOException {
        try { process(channel.getInputStream(), channel.getOutputStream()); }
        catch (ClassNotFoundException unexpected) {
            Trace.getInstance(getClass()).log(TraceLevel.ERROR, this, "unexpected", unexpected);
        } finally { channel.close(); }
    }

}
