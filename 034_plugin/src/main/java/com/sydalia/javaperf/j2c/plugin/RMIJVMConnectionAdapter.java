package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.AsynchronousCall;
import com.sydalia.javaperf.j2c.ObjectToSerialize;
import com.sydalia.javaperf.j2c.UTFStringToSerialize;
import com.sydalia.javaperf.j2c.plugin.mina.MinaConnectionContext;
import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelID;

import java.io.IOException;

public class RMIJVMConnectionAdapter extends ConnectionAdapter {
  public static ConnectionAdapterFactory getConnectionAdapterFactory() {
    return connectionAdapterFactory;
  }

  private RMIJVMConnectionAdapter( Connection connection ) {
    super( connection );

    // The adapter starts without a JVM id. It becomes usable only after initialize(String) sets
    // one and clears this flag.
    needJvmIdToInitialize = true;
  }

  /**
   * What the JVM sends after its id is kept as a stream until run() knows whether a call is pending.
   */
  protected boolean initialize() throws IOException {
    stream = ( (MinaConnectionContext)getConnectionContext() ).openStream();
    return ( true );
  }

  public void initialize( String jvmId ) {
    setJVMID( jvmId );

    needJvmIdToInitialize = false;
  }

  public void run() {
    // Removing the call means each pending asynchronous call is taken by at most one adapter. With
    // no pending call for this JVM, the adapter waits for a client's channel (processChannel).
    asynchronousCall = getPlugInCollector().removeAsynchronousCall( getJVMID() );

    getPlugInCollector().registerRMIJVMConnectionAdapter( this );

    if( asynchronousCall == null ) return;

    // the JVM's answer is decoded into messages
    ( (MinaConnectionContext)getConnectionContext() ).closeStream();

    // For "getAllMetrics", the first parameter is sent as the agent command. It is preceded by its
    // class name so the receiving side can deserialize it.
    if( asynchronousCall.getAction().equals( "getAllMetrics" ) ) {
      Object runtimeAgentCommand = asynchronousCall.getParameters().get( 0 );

      // send MXP agent command

      getConnectionContext().sendMessage( new ObjectToSerialize[] { new UTFStringToSerialize( "execute(1)" )
                                                                  , new ObjectToSerialize( "com.sydalia.javaperf.mxp" )
                                                                  , new ObjectToSerialize( runtimeAgentCommand.getClass().getName() )
                                                                  , new ObjectToSerialize( runtimeAgentCommand )
                                                                  , new ObjectToSerialize( "queryMBeanServer(1)" )
                                                                  } );
    }
  }

  public void receiveMessage( Object message ) {
    // A Boolean false marks the end of the results. The adapter unregisters, marks the call
    // complete, and wakes the threads waiting on it.
    if( message instanceof Boolean ) {
      Boolean shouldContinue = (Boolean)message;
      if( !shouldContinue.booleanValue() ) {
        getPlugInCollector().unregisterRMIJVMConnectionAdapter( this );

        if( asynchronousCall != null ) {
          // notifyAll requires holding the call's monitor, hence the synchronized block.
          synchronized( asynchronousCall ) {
            try {
              asynchronousCall.executionComplete();
              asynchronousCall.notifyAll();
            }
            catch( Exception exception ) {}
          }
        }
      }
    }
    else {
      // Any message that is not a Boolean is added as a result. This assumes run() found a pending
      // call; otherwise asynchronousCall is null here.
      asynchronousCall.addResult( message );
    }
  }

  /**
   * The JVM serves one request of its runtime agent on this connection: the client's channel is
   * tied to the connection's bytes, and no other channel is given to it.
   */
  public void processChannel( ChannelID channelID, Channel channel ) throws IOException {
    getPlugInCollector().unregisterRMIJVMConnectionAdapter( this );
    stream.tie( channel.getConnection() );
  }

  public void cleanup() {
  }

  public String toString() {
    StringBuffer stringBuffer = new StringBuffer( "RMIJVMConnectionAdapter[" );

    stringBuffer.append( "ConnectionAdapter: " ); stringBuffer.append( super.toString() ); stringBuffer.append( ';' );
    return ( stringBuffer.append( ']' ).toString() );
  }

  private final static ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();

  protected AsynchronousCall asynchronousCall;

  private com.sydalia.javaperf.lib.net.Connection stream;

  private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
    public ConnectionAdapter createConnectionAdapter( Connection connection ) throws IOException {
      return new RMIJVMConnectionAdapter( connection );
    }
  }
}
