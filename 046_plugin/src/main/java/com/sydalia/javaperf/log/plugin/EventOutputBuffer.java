/*
 * Sets up an event transport over the inherited buffer's streams and sends events through it. open
 * connects the underlying buffer only in regular mode. On the first call it builds a serialized
 * transport with a hello event and registers the sink; later calls reconnect that same transport
 * to the current streams. Either way the transport is then started. sendEvent throws IOException
 * until open has created a transport.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.lib.event.Event;
import com.sydalia.javaperf.lib.event.EventSink;
import com.sydalia.javaperf.lib.event.EventTransport;
import com.sydalia.javaperf.lib.event.HelloEvent;
import com.sydalia.javaperf.lib.event.SerializedEventTransport;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;

public class EventOutputBuffer extends OutputBuffer
{
    EventTransport transport = null;
    EventSink sink = null; 

    public EventOutputBuffer(EventSink sink){
    	this.sink = sink;
    }

    public void open( String host, int port, String jvmid ) throws IOException{
        if(ConfigManager.isRegularMode()){
            super.open( host, port, jvmid );
        }
        if( transport == null ){ 
         	transport = new SerializedEventTransport( getInputStream(), getOutputStream(), new HelloEvent());
            transport.addSink(sink); 
        }else
        	transport.reconnect(getInputStream(), getOutputStream(), new HelloEvent());
       	transport.start();
    }

    public void close() throws IOException{
        super.close();
    }

    public void sendEvent( Event event ) throws IOException{
        if( transport != null ) transport.sendEvent( event );
        else throw new IOException( "Connection not available" );
    }
}
