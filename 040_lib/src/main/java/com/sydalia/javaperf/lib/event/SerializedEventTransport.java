package com.sydalia.javaperf.lib.event;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * Event transport using object serialization.  
 * Events are delivered as serialized events through ObjectInputStreams and 
 * ObjectOutputStreams.
 */
public class SerializedEventTransport extends EventTransport
{
    // Tracing
    private static final Trace trace = 
        Trace.getInstance(SerializedEventTransport.class); 
    
    /**
     * Assigned in reconnect, which runs inside the super constructor. There are no field
     * initializers, so those values are not overwritten afterwards.
     */
    private ObjectOutputStream objectOutputStream;
    private ObjectInputStream objectInputStream;

    public SerializedEventTransport(InputStream is, OutputStream os, 
        HelloEvent helloEvent)
        throws IOException
    {
        super(is, os, helloEvent);
    }    
    
    /**
     * Reconnects event transport to underlying socket.  
     * @see EventTransport#reconnect(InputStream,OutputStream,HelloEvent)
     */
    public void reconnect(InputStream is, OutputStream os, HelloEvent helloEvent) throws IOException {
        super.reconnect(is, os, helloEvent);
        
        //do the rest of the connection process only if we're in regular mode
        if(ConfigManager.isRegularMode()) {
        	try {
        		// The output stream is created first because the ObjectInputStream constructor
        		// blocks until it reads the peer's stream header. If both ends opened input first,
        		// neither would proceed.
        		this.objectOutputStream = new ObjectOutputStream(getOutputStream());
        		this.objectInputStream = new ObjectInputStream(getInputStream());
        	}
        	catch (IOException ioe) {
        		// ConnectException is an IOException, so callers catching IOException still handle
        		// it.
        		throw new ConnectException("Unable to create object streams: " + 
        				ioe.toString());
        	}
        }
    }
    
    /* ************************************************************************
     * Abstract method implementations
     * ***********************************************************************/
    
    /**
     * Returns the next Event received.
     * Should only be called from event transport thread.
     */
    protected Event readEvent()
        throws IOException
    {
        try {
            
            //make sure we're in the regular mode
            if(!ConfigManager.isRegularMode()) {
            	// Outside regular mode, null is returned, which the transport thread treats as end
            	// of stream.
            	return null;
            }
        	
        	long readTime = 0;
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) 
                readTime = System.currentTimeMillis();
            // An unknown event class surfaces as ClassNotFoundException and is rethrown as
            // IOException below.
            Event event = (Event)objectInputStream.readObject();
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) 
                trace.log(TraceLevel.DEBUG, "read event: " + 
                          event.getClass().getName() + " took " +
                          (System.currentTimeMillis() - readTime) + " ms");

            return event;
        }
        catch (ClassNotFoundException cnfe) {
            throw new IOException(cnfe.toString());
        }
    }    

    /**
     * Writes an Event to the transport.  
     * Utilizes the serializable object writing 
     * mechanism in ObjectOutputStream.
     * 
     * @param event  Event to write; must be Serializable
     * @throws IOException  if an I/O error occurs
     */
    protected synchronized void writeEvent(Event event) 
        throws IOException
    {
        
       //make sure we're in the regular mode
    	if(ConfigManager.isRegularMode()) {
        
    		// Outside regular mode, the event is dropped without error.
    		long writeTime = 0;
    		
    		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
    			writeTime = System.currentTimeMillis();
    			trace.log(TraceLevel.DEBUG, "writing event: " + event.getClass().getName());
    		}
    		
    		objectOutputStream.writeObject(event);
    		objectOutputStream.flush();
    		// reset clears the stream's back-reference table. Without it, re-sending a changed
    		// event would transmit only a reference to its first state, and every written object
    		// would be kept in memory.
    		objectOutputStream.reset();
    		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
    			trace.log(TraceLevel.DEBUG, "write event: " + 
    					event.getClass().getName() + " took " +
    					(System.currentTimeMillis() - writeTime) + " ms");
    	}
    }
}
