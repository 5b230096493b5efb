/*
 * Wraps a collector connection to a monitored JVM, runs one pending asynchronous request against
 * it and routes the replies back to that request. Instances are made only through the static
 * factory, and each one waits for its JVM id from initialize(String) before it can be used. run()
 * uses that id to take the pending call from the plug-in collector and registers the adapter so
 * replies reach it. For the "getAllMetrics" action it then sends a request. receiveMessage() adds
 * each data reply to the call until a Boolean false ends the exchange and wakes the waiting
 * threads.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.AsynchronousCall;
import com.sydalia.javaperf.j2c.ObjectToSerialize;
import com.sydalia.javaperf.j2c.UTFStringToSerialize;
import com.sydalia.javaperf.lib.rmi.Channel;
import com.sydalia.javaperf.lib.rmi.ChannelID;
import com.sydalia.javaperf.lib.rmi.ChannelManager;

import java.io.IOException;

public class RMIJVMConnectionAdapter extends ConnectionAdapter {
    private static final ConnectionAdapterFactory connectionAdapterFactory;
    private ChannelManager channelManager;
    protected AsynchronousCall asynchronousCall;

    public static ConnectionAdapterFactory getConnectionAdapterFactory() {
        return connectionAdapterFactory;
    }

    private RMIJVMConnectionAdapter( Connection parameter ) {
        super( parameter );
        // The adapter is not ready until initialize(String) supplies the JVM id, which clears this
        // flag.
        needJvmIdToInitialize = true;
    }

    protected boolean initialize() throws IOException {
        // Does no work here, because the real setup happens in initialize(String).
        return true;
    }

    public void initialize(String jvmID) {
        setJVMID( jvmID );
        needJvmIdToInitialize = false;
    }

    public void run() {
        // The call is removed from the collector, so a second run for the same JVM id finds
        // nothing and returns.
        this.asynchronousCall = getPlugInCollector().removeAsynchronousCall( getJVMID() );
        if ( this.asynchronousCall == null ) return;

        // register with plugInCollector so that when the reply arrives, the asynchronous
        // call object can be notified of the results.
        getPlugInCollector().registerRMIJVMConnectionAdapter( this );

        // Only this action sends a request; for any other action the adapter stays registered but
        // sends nothing.
        if ( this.asynchronousCall.getAction().equals( "getAllMetrics" ) ) {
            Object runtimeAgentCommand = this.asynchronousCall.getParameters().get( 0 );
            // The five parts are sent in this order: a UTF string, the package name, the class
            // name of the first call parameter, that parameter itself, then a second string.
            ObjectToSerialize[] objects = new ObjectToSerialize[5];

            objects[0] = new UTFStringToSerialize( "execute(1)" );
            objects[1] = new ObjectToSerialize( "com.sydalia.javaperf.mxp" );
            objects[2] = new ObjectToSerialize( runtimeAgentCommand.getClass().getName() );
            objects[3] = new ObjectToSerialize( runtimeAgentCommand );
            objects[4] = new ObjectToSerialize( "queryMBeanServer(1)" );

            getConnectionContext().sendMessage( objects );
        }
    }

    public void receiveMessage( Object message ) {
        if ( message instanceof Boolean ) {
            // when all data has been received, start clean-up
            Boolean bool = (Boolean) ( message );
            // A Boolean true is ignored; only false ends the exchange.
            if ( !bool.booleanValue() ) {
                getPlugInCollector().unregisterRMIJVMConnectionAdapter( this );

                if ( this.asynchronousCall != null ) {
                    // notifyAll() requires holding the call's monitor, so threads waiting on the
                    // call wake only after executionComplete() has run.
                    synchronized ( this.asynchronousCall ) {
                        try {
                            this.asynchronousCall.executionComplete();
                            // Tell waiting thread that the data has been returned.
                            this.asynchronousCall.notifyAll();
                        } catch ( Exception e ) {
                            // ignored
                        }
                    }
                }
            }
        } else {
            // here data comes in.
            this.asynchronousCall.addResult( message );
        }
    }

    public void processChannel( ChannelID roleID, Channel channel ) throws IOException {
        channelManager.tie( roleID, channel );
    }

    public void cleanup() {
        //nothing at this time
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer( "RMIJVMConnectionAdapter[" );

        buffer.append( "ConnectionAdapter: ");
        buffer.append( super.toString() );
        buffer.append( ";" );
        buffer.append( "]" );

        return buffer.toString();
    }

    static {
        // One factory instance is shared by every caller.
        connectionAdapterFactory = new ConnectionAdapterFactoryImpl();
    }

    /**
     * Only this factory can reach the private constructor.
     */
    private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
        public ConnectionAdapter createConnectionAdapter( Connection parameter ) throws IOException {
            return new RMIJVMConnectionAdapter( parameter );
        }
    }

}
