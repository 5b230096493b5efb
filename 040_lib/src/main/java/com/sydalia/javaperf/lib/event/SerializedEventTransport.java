package com.sydalia.javaperf.lib.event;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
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
        		this.objectOutputStream = new ObjectOutputStream(getOutputStream());
        		this.objectInputStream = createObjectInputStream(getInputStream());
        	}
        	catch (IOException ioe) {
        		throw new ConnectException("Unable to create object streams: " + 
        				ioe.toString());
        	}
        }
    }
    
    /**
     * Returns an object input stream that reads only the classes that isAllowedClass permits.
     */
    public static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                if (!isAllowedClass(desc.getName()))
                    throw new InvalidClassException(desc.getName(),
                        "Class not permitted in event stream");
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Returns true if the named class may be read from the event stream.
     */
    public static boolean isAllowedClass(String name) {
        int i = 0;
        while (i < name.length() && name.charAt(i) == '[')
            i++;
        if (i > 0) {
            if (i >= name.length() || name.charAt(i) != 'L')
                return true;
            name = name.substring(i + 1, name.length() - 1);
        }
        return name.startsWith("java.") || name.startsWith("com.sydalia.javaperf.");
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
            	return null;
            }
        	
        	long readTime = 0;
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) 
                readTime = System.currentTimeMillis();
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
        
    		long writeTime = 0;
    		
    		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
    			writeTime = System.currentTimeMillis();
    			trace.log(TraceLevel.DEBUG, "writing event: " + event.getClass().getName());
    		}
    		
    		objectOutputStream.writeObject(event);
    		objectOutputStream.flush();
    		objectOutputStream.reset();
    		if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
    			trace.log(TraceLevel.DEBUG, "write event: " + 
    					event.getClass().getName() + " took " +
    					(System.currentTimeMillis() - writeTime) + " ms");
    	}
    }
}
