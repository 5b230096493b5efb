package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.plugin.mina.MinaConnectionContext;
import com.sydalia.javaperf.lib.rmi.ChannelManager;
import com.sydalia.javaperf.lib.rmi.CollectorChannelID;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;

/**
 * A client's connection (the runtime agent's "jvm:j2c://" locations): the channels that it opens
 * over it are multiplexed, and each goes to the collector. cleanup does nothing.
 */
public class RMIConnectionAdapter extends ConnectionAdapter {
  public static ConnectionAdapterFactory getConnectionAdapterFactory() {
    return connectionAdapterFactory;
  }

  private RMIConnectionAdapter( Connection connection ) {
    super( connection );
  }

  /**
   * Starts a channel manager of its own on the connection's bytes, with the collector handling its
   * CollectorChannelIDs.
   */
  public void run() {
    try {
      ChannelManager channelManager = new ChannelManager();

      channelManager.registerChannelHandlerFactory( CollectorChannelID.class, getPlugInCollector() );
      channelManager.start( ( (MinaConnectionContext)getConnectionContext() ).openStream() );
    }
    catch( IOException unexpected ) {
      trace.log( TraceLevel.ERROR, this, "unexpected", unexpected );
      getConnectionContext().closeConnection();
    }
  }

  public void cleanup() {
  }

  public String toString() {
    StringBuffer stringBuffer = new StringBuffer( "RMIConnectionAdapter[" );

    stringBuffer.append( "ConnectionAdapter: " ); stringBuffer.append( super.toString() ); stringBuffer.append( ';' );
    return ( stringBuffer.append( ']' ).toString() );
  }

  /**
   * One stateless factory instance is shared by all callers.
   */
  private final static ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();

  private static final Trace trace = Trace.getInstance( RMIConnectionAdapter.class );

  private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
    public ConnectionAdapter createConnectionAdapter( Connection connection ) throws IOException {
      return new RMIConnectionAdapter( connection );
    }
  }
}
