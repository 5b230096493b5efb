package com.sydalia.javaperf.lib.event;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Event transport mediating object manipulation and socket communication.
 * It also manages event sink list and event distribution chores.
 * <br><br>
 * Internally, it starts a background thread that waits for incoming data 
 * on the socket. Until the data is received, it cannot be used for event 
 * delivery. Once the client has successfully reconnected, it initiates 
 * the process of event delivery.
 * <br><br>
 * When disconnected, events are queued by the transport up to a configured 
 * limit.
 */
public abstract class EventTransport {
    private EventQueue queue;
    private InputStream in;
    private OutputStream out;
    private HelloEvent helloEvent;
    private List sinks;
    /**
     * Written by the transport thread and read without locking by start and isConnected.
     */
    private boolean connected;    
    private static final Trace trace = Trace.getInstance(EventTransport.class); 
    
    public EventTransport(InputStream in, OutputStream out, HelloEvent helloEvent)
        throws IOException
    {
        this.sinks = new ArrayList(); 
        this.connected = false;
        trace.log(TraceLevel.DEBUG, "Created event transport");
        // reconnect runs before queue is assigned, so an override must not send events.
        reconnect(in, out, helloEvent);
        queue = new EventQueue(this);
    }
    
    /**
     * Reconnects event transport to underlying socket.
     * 
     * @param in  the socket input stream
     * @param out  the socket output stream
     * @param helloEvent  the Hello event to send to the JR server
     */
    public synchronized void reconnect(InputStream in, OutputStream out, 
        HelloEvent helloEvent)
        throws IOException
    {
        this.in = in;
        this.out = out;
        this.helloEvent = helloEvent; 
        // Reset on every reconnect, so connect listeners fire again only after the next Hello.
        connected = false;
    }

    /**
     * Returns true if event transport is connected to the JR server and ready 
     * for data receipt and transmission.
     */
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Adds an event sink to the sink list.
     * 
     * @param sink  the event sink
     */
    public void addSink(EventSink sink) {
        // Add sinks before start. The list is iterated by dispatcher threads without a lock.
        sinks.add(sink);
    }

    /**
     * Removes an event sink from the sink list.
     * 
     * @param sink  the event sink
     */
    public void removeSink(EventSink sink) {
        sinks.remove(sink);
    }
    
    /**
     * Returns the queue of event sinks.
     */
    protected Iterator getSinks() {
        return sinks.iterator();
    }

    /**
     * Returns the socket input stream; should be accessed only from  
     * the event transport thread.
     */
    protected InputStream getInputStream() {
        return in;
    }

    /**
     * Returns the socket output stream; should be accessed only from  
     * the event transport thread.
     */
    protected OutputStream getOutputStream() {
        return out;
    }

    /**
     * Starts the background event transport thread responsible
     * for reading events from the JVM and distributing them to all sinks and
     * sending events to the JVM. If the transport is already connected
     * this call is a noop.
     */
    public void start() {
        // connected is set only by the transport thread, so this check sees the state from before
        // that thread runs.
        if (!connected) {
            Thread t = new EventTransportThread();
            t.start();
        }
    }

    /**
     * Disconnects event transport from underlying socket and
     * stops the event queue thread.
     */
    protected void disconnect() {
        connected = false;
        fireSourceDisconnectEvent();
    }

    /**
     * Event notification callback to subscribers in response to
     * a successful connection.  Subscribers are notified in event 
     * transport thread context to help maintain event ordering.
     *
     * @param event  the Hello event sent by the JVM
     */
    public synchronized void fireSourceConnectEvent(HelloEvent event) {
        // connect succeeded
        try {
            // start queue on to JR on first connect event
            queue.startQueue();

            // notify listeners of successful connection
            Iterator i = getSinks();
            while (i.hasNext()) {
                ((EventSink)i.next()).sourceConnected(event);
            }
        }
        catch(Throwable t) {
            // A failing sink stops notification of the remaining sinks but does not end the
            // transport thread.
            trace.log(TraceLevel.ERROR, 
                      "Error starting up communication with Collector", t);
        }
    }
    
    /**
     * Event notification callback to subscribers in response to
     * an event received from the JVM.
     * Event is dispatched in a new thread.
     */
    public synchronized void fireSourceEvent(Event event) {
        // Each event gets its own thread, so sinks may receive events concurrently and out of
        // order, unlike connect and disconnect.
        EventDispatcherThread thread = new EventDispatcherThread(event);
        thread.start();
    }

    /**
     * Event notification callback to subscribers in response to
     * loss of connectivity to the JR server.  Subscribers are notified in event 
     * transport thread context to help maintain event ordering.
     */
    public void fireSourceDisconnectEvent() {
        // The queue stops before the disconnect is announced, so sinks reacting to it queue events
        // rather than send them.
        queue.stopQueue();
        synchronized(this) {
            Iterator i = getSinks();
            while(i.hasNext()) {
                ((EventSink)i.next()).sourceDisconnect();
            }
        }
    }
    
    /**
     * Event sending callback to subscribers in JVM events, 
     * intended for the JR server.
     * Event is added to the event queue, which sends it when possible.
     */
    public void sendEvent(Event event) throws IOException {
        // addEvent sends at once while the queue is running, so a failed write surfaces here as
        // IOException.
        queue.addEvent(event);
    }
    
    /* ************************************************************************
     * Abstract method implementations
     * ***********************************************************************/
    
    /**
     * Returns the next Event received.  Should only be called from 
     * event transport thread.
     */
    protected abstract Event readEvent() throws IOException;
    
    /**
     * Sends given Event across transport.
     * 
     * @param event  the event to send.
     */
    protected abstract void writeEvent(Event event) throws IOException;

    /**
     * Background thread dispatching an event from the JVM to subscribers.
     */
    private class EventDispatcherThread extends Thread {
        protected Event event;
        
        public EventDispatcherThread(Event event)
        {
            this.event = event;
        }

        public void run() {
            Iterator i = getSinks();
            while (i.hasNext()) {
                ((EventSink)i.next()).receiveEvent(event);
            }
        }
    }

    private class EventTransportThread extends Thread {
        
        public EventTransportThread() {
            setName("Event Transport Thread"); 
        }

        public void runRegularMode() {
            trace.log(TraceLevel.DEBUG, "Starting event transport");

            try {
                trace.log(TraceLevel.DEBUG, "sending hello event");
                // The local Hello is written before anything is read.
                writeEvent(helloEvent);
                
                while (true) {
                    Event event = readEvent();
                    
                    // A null read is treated as end of stream and goes down the disconnect path
                    // below.
                    if (event == null) {
                        // EOF -> connection reset
                        throw new IOException("Received null event");
                    } else if (event instanceof HelloEvent) {
                        trace.log(TraceLevel.DEBUG, "received hello event");
                        // Only the first Hello after a reconnect fires the connect event. Later
                        // ones are ignored.
                        if (!connected) {
                            connected = true;
                            fireSourceConnectEvent((HelloEvent)event);
                        }
                    } else { 
                        fireSourceEvent(event);
                    }
                                
                    event = null;
                }
            }
            catch(Exception e) {
                // Any exception ends this thread. disconnect stops the queue and notifies sinks.
                trace.log(TraceLevel.DEBUG, "Event transport exception", e);
                disconnect();
                trace.log(TraceLevel.DEBUG, "Event transport stopped");
            }
        }

        private void runJRMode() {
            // In JR mode nothing is read. The transport counts as connected at once, using its own
            // Hello.
            connected = true;
            fireSourceConnectEvent(helloEvent);
        }

        public void run() {

            if(ConfigManager.isRegularMode()) {
                runRegularMode();
            } else {
                runJRMode();
            }
        }
    }
}
