package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.AsynchronousCall;
import com.sydalia.javaperf.j2c.ObjectToSerialize;
import com.sydalia.javaperf.j2c.UTFStringToSerialize;
import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelID;
import com.sydalia.javaperf.lib.rmi.ChannelManager;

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

  protected boolean initialize() throws IOException {
    return ( true );
  }

  public void initialize( String jvmId ) {
    setJVMID( jvmId );

    needJvmIdToInitialize = false;
  }

  public void run() {
    // Removing the call means each pending asynchronous call is taken by at most one adapter. With
    // no pending call for this JVM, the adapter does nothing.
    asynchronousCall = getPlugInCollector().removeAsynchronousCall( getJVMID() );

    if( asynchronousCall == null ) return;

    getPlugInCollector().registerRMIJVMConnectionAdapter( this );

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

  public void processChannel( ChannelID channelID, Channel channel ) throws IOException {
    // channelManager is never assigned in the code shown.
    channelManager.tie( channelID, channel );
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

  private ChannelManager channelManager;

  private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
    public ConnectionAdapter createConnectionAdapter( Connection connection ) throws IOException {
      return new RMIJVMConnectionAdapter( connection );
    }
  }
}
