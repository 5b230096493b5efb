package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.lib.event.Event;
import com.sydalia.javaperf.lib.event.EventSink;
import com.sydalia.javaperf.lib.event.HelloEvent;
import com.sydalia.javaperf.lib.event.JVMConnectEvent;
import com.sydalia.javaperf.lib.event.JVMDisconnectEvent;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;

/**
 * Connection handler used with the PlugInCollector. Received events are
 * passed to the collector to fire.
 */
public class LoggerConnectionAdapter extends ConnectionAdapter 
    implements EventSink
{

    private static final ConnectionAdapterFactory connectionAdapterFactory =  new ConnectionAdapterFactoryImpl();

    /**
     * Provides access to the ConnectionAdapterFactory implementation.
     * 
     * @return the connection adapter factory for this connection
     */
    public static ConnectionAdapterFactory getConnectionAdapterFactory()
    {
        return connectionAdapterFactory;
    }

    /**
     * Handle incoming-connections called back from the connection.
     * 
     * @param connection
     *            to incoming connection
     */
    private LoggerConnectionAdapter(Connection connection)
    {
        super(connection);

        // Expecting JVMID at first message.
        needJvmIdToInitialize = true;
    }

    /**
     * Does not initialize here; initialization waits for the JVM ID.
     */
    protected boolean initialize() throws IOException
    {
        // Do nothing - wait. We are still reading data.
        // We'll move to a different protocol when we get the
        // initialize() method....
        return (false);
    }

    /**
     * Special J2CPearl method to provide JVM ID to initialize() of this classic connection handler
     * @param jvmId
     */
    public void initialize(String jvmId) {
        setJVMID(jvmId);
        // Cleared before validation, so a rejected JVM also leaves this flag false.
        needJvmIdToInitialize = false; 
        
        // Rejection order matters: "II" for an invalid ID is sent before cleanup and close, so the
        // peer learns why.
        if(!getPlugInCollector().validateJVMID(getJVMID()))
        {
            getConnectionContext().sendMessage(new byte[] { 'I', 'I' });
            this.cleanup();
            trace.log(TraceLevel.ERROR, "Invalid JVM connected: " + getJVMID());
            
            // Close the connection since we are no longer interested in the
            // data flow.
            try
            {
                getConnectionContext().closeConnection();
            }
            catch (Exception e)
            {
                // ignore
            }
            return;
        }
        
        // Check to see if we already have this JVM connected...
        if (getPlugInCollector().isJVMConnected(getJVMID()))
        {
            getConnectionContext().sendMessage(new byte[] { 'A', 'C' });
            this.cleanup();
            trace.log(TraceLevel.ERROR, "Duplicate JVM connection received: " + getJVMID());
            // Close the connection since we are no longer interested in the
            // data flow.
            try
            {
                getConnectionContext().closeConnection();
            }
            catch (Exception e)
            {
                // Ignore
            }
            return;
        }
        
        // Register initialized connection.
        getPlugInCollector().registerInitializedConnection(getConnectionContext(), this);
        
        // Send back "ok"
        getConnectionContext().sendMessage( new byte[] { 'O', 'K' });

        // Now that the initial communication is established, pass a
        // welcome message back to the JVM...
        HelloEvent helloEvent = new HelloEvent();
        // The HelloEvent sent back triggers sourceConnected when echoed, which marks the status
        // green and fires the connect event.
        getConnectionContext().sendMessage(helloEvent);

    }
    
    public void sourceConnected(HelloEvent event)
    {
        getPlugInCollector().setCollectorStatus(StatusColor.GREEN);
        getPlugInCollector().fireEvent(new JVMConnectEvent(getJVMID()));
    }

    /**
     * Handle data after delimited messages have been parsed.
     * 
     * @param message
     *            - the message to process
     */
    public void receiveMessage(Object message)
    {
        if (message instanceof Event)
        {
            // HelloEvent is also an Event, so it must be tested first or it would be forwarded as
            // a plain event.
            if (message instanceof HelloEvent)
            {
              sourceConnected((HelloEvent) message);
            } else 
                receiveEvent((Event) message);
        }
        else
        {
            trace.log(TraceLevel.WARNING, "Received unexpected message [" + message + "]");
        }
    }
    /**
     * Handle the event; pass it to the Collector to fire.
     * 
     * @param event
     *            - the event to process
     */
    public void receiveEvent(Event event)
    {
        getPlugInCollector().fireEvent(event);
    }
    
    /**
     * Stops the connection and fires a JVM disconnect event for this JVMID.
     */
    public void sourceDisconnect()
    {
        try
        {
            // Stop errors are only logged so the disconnect event below is always fired.
            Collector.stopConnection(getConnectionContext());
        }
        catch(Exception e)
        {
            trace.log(TraceLevel.ERROR, "Connection error", e);
        }
        getPlugInCollector().fireEvent(new JVMDisconnectEvent(getJVMID()));
    }    
    
    /**
     * Returns String representation of this adapter.
     * 
     * @return String representation of this adapter
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("LoggerConnectionAdapter[");
        buffer.append("ConnectionAdapter: ");
        buffer.append(super.toString());
        buffer.append(";");

        buffer.append("]");

        return (buffer.toString());
    }

    private static class ConnectionAdapterFactoryImpl implements
            ConnectionAdapterFactory
    {

        /**
         * Basic connection factory.
         * 
         * @param connection
         *            - to incoming connection
         * @return connection to be used
         */
        public ConnectionAdapter createConnectionAdapter(Connection connection)
            throws IOException
        {
            // The constructor is private, so this factory is the only way to create these
            // adapters.
            return (new LoggerConnectionAdapter(connection));
        }
    }

    private final static Trace trace = Trace.getInstance(LoggerConnectionAdapter.class);

}
