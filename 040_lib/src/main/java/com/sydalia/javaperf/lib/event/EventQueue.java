package com.sydalia.javaperf.lib.event;

import com.sydalia.javaperf.bootstrap.Bootstrap;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to buffer events during disconnects.
 */
public class EventQueue {
    // Tracing
    public static final Trace trace = Trace.getInstance(EventQueue.class); 
    public static final int MAX_QUEUE_SIZE = Integer.parseInt(Bootstrap.getInstance().getBootstrapProperties().getProperty("indepth.j2ee.event.queuesize","1"));
    protected EventTransport transport;
    protected List queue;
    protected boolean running;
    
    public EventQueue(EventTransport transport)
    {
        this.queue = new ArrayList();
        this.running = false;
        trace.log(TraceLevel.DEBUG, "Created event queue with size " + 
            MAX_QUEUE_SIZE);
        this.transport = transport;
    }
    
    /**
     * Adds an event to the queue, removing oldest events from queue 
     * head if max size exceeded.
     */
    public synchronized void addEvent(Event event)
        throws IOException
    {
        trace.log(TraceLevel.DEBUG, "Queueing event: " + event.getClass().
            getName() + "; queue size=" + queue.size());
        queue.add(event);
        while (queue.size() > MAX_QUEUE_SIZE)
        {
            trace.log(TraceLevel.DEBUG, "Maximum queue size " +
                "exceeded; removing oldest event");
            queue.remove(0);
        }
        sendEvents();
    }
    
    /**
     * Starts the event queue thread.
     */
    public synchronized void startQueue() {
        if (!running) {
            Thread t = new EventQueueThread();
            t.start();
        }
    }

    /**
     * Stops the event queue thread.
     */
    public synchronized void stopQueue() {
        trace.log(TraceLevel.DEBUG, "Stopping event queue");
        running = false;
    }
    
    /**
     * Sends all events in the event queue to the JR server.  Queue is 
     * modified to remove successfully sent events.
     */
    protected synchronized void sendEvents()
        throws IOException
    {
        	if (running)
        	{
        		while (queue.size() > 0)
        		{
        			Event event = (Event)queue.get(0);
        			transport.writeEvent(event);
        			trace.log(TraceLevel.DEBUG, "Sent event: " + 
        					event.getClass().getName());
        					queue.remove(0);
        		}
        	}
    }
    
    /**
     * Background thread to manage sending events stored in the queue.
     */
    private class EventQueueThread extends Thread {
        public EventQueueThread()
        {
            setName("Event Queue Thread"); 
        }
        
        public void run() {
            trace.log(TraceLevel.DEBUG, "Event queue starting");
            running = true;
            while (running) {
                try {
                    sendEvents();
                }
                catch(Exception e) {
                    trace.log(TraceLevel.DEBUG, "Sending queued events failed", e);
                }
                try {
                    Thread.sleep(5000);
                }
                catch(InterruptedException e) {
                }
            }
            trace.log(TraceLevel.DEBUG, "Event queue stopped");
        }
    }
}
