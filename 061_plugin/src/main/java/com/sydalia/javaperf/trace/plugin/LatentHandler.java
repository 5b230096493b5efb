package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.LatentTraceContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;

/**
 * Per-thread, reference-counted chain of contexts whose events are handed to a single shared
 * daemon thread for logging.
 */
final class LatentHandler implements LatentTraceContext {

    /**
     * return the current thread context, which may be null.
     */
    public static LatentHandler getCurrent() {
	return (LatentHandler) current.get();
    }

    /**
     * Makes this the current thread context.
     */
    public void push() {
	// Nested pushes of the same context only increase the count; the context is linked once.
	if (count > 0) {
	    ++count;
	    return;
	}
	count = 1;
	previous = (LatentHandler) current.get();
	if (previous != null) {
	    previous.next = this;
	}
	current.set(this);
    }

    /**
     * Removes this from the chain of thread contexts. If this is the current
     * thread context, the current thread context becomes the last context
     * following this one, or null if there is none.
     */
    public void pop() {
	// Unlinking happens only when the count drops back to zero, so every push needs a matching
	// pop.
	--count;
	if (count != 0) {
	    return;
	}
	if (next != null) {
	    next.previous = previous;
	}
	if (previous != null) {
	    previous.next = next;
	}
	LatentHandler context = (LatentHandler) current.get();
	if (this == context) {
	    // When this context was current, the last context in the chain after it becomes current,
	    // or null if there is none.
	    context = context.next;
	    if (context != null) {
		while (context.next != null) {
		    context = context.next;
		}
	    }
	    current.set(context);
	}
	next = null;
	previous = null;
    }

    /**
     * Queue the trace context for later logging.
     * 
     * @param timestamp in milliseconds
     * @param traceLevel may be null
     * @param trace
     * @param arg may be null
     * @param format may be null
     * @param parms may be null
     * @param throwable may be null
     * @param handlerRef
     * @param formatterRef may be null
     */
    public void log(long timestamp,
	    TraceLevel traceLevel,
	    Trace trace,
	    Object arg,
	    String format,
	    Object[] parms,
	    Throwable throwable,
	    HandlerReference handlerRef,
	    FormatterReference formatterRef) {
	latentHandlerThread.log(timestamp, traceLevel, trace, arg, format, parms,
		throwable, handlerRef, formatterRef);
    }

    /*
     * private
     */

    private static final ThreadLocal current = new ThreadLocal();
    private static final LatentHandlerThread latentHandlerThread = new LatentHandlerThread();
    static {
	latentHandlerThread.start();
    }

    private int count;
    private LatentHandler previous;
    private LatentHandler next;

    private static final class LatentHandlerThread extends Thread {

	LatentHandlerThread() {
	    super();
	    setName("Precise-Latent-Trace-Handler");
	    setDaemon(true);
	    // Maximum priority helps the queue drain ahead of the threads producing events.
	    setPriority(Thread.MAX_PRIORITY);
	}

	public void run() {
	    while (true) {
		try {
		    Object[] head = null;
		    Object[] tail = null;
		    int length;
		    synchronized (this) {
			// The whole list is taken and the queue reset under the lock, and the events are
			// processed outside it.
			while (0 == (length = this.length)) {
			    wait(); // wait for log(...)
			}
			// get the queue and reset it to empty.
			head = this.head;
			tail = this.tail;
			this.head = null;
			this.tail = null;
			this.length = 0;
			// end of sync (this)
		    }
		    // process the taken queue outside the lock so log(...) is not blocked
		    Object[] nextEvent = head;
		    // length bounds the walk because node slot 0 links to the next node.
		    for (int idx = 0; idx < length; ++idx) {
			Object[] event = nextEvent;
			if (null == event) {
			    break;
			}
			nextEvent = (Object[]) event[0];
			long timestamp = ((Long) event[1]).longValue();
			TraceLevel traceLevel = (TraceLevel) event[2];
			Trace trace = (Trace) event[3];
			Object arg = event[4];
			String format = (String) event[5];
			Object[] parms = (Object[]) event[6];
			Throwable throwable = (Throwable) event[7];
			HandlerReference hREF = (HandlerReference) event[8];
			FormatterReference fREF = (FormatterReference) event[9];
			try {
			    hREF.log(timestamp, traceLevel, trace, arg, format, parms, throwable, fREF);
			}
			// catch and ignore
			catch (Throwable unexpected) {
			    TraceTrace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
			}
		    }
		}
		// catch and ignore
		catch (Throwable ignored) {
		    TraceTrace.log(TraceLevel.DEBUG, this, "ignored", ignored);
		}
	    }
	}

	public void log(long timestamp,
		TraceLevel traceLevel,
		Trace trace,
		Object arg,
		String format,
		Object[] parms,
		Throwable throwable,
		HandlerReference hREF,
		FormatterReference fREF) {
	    synchronized (this) {
		// append to queue tail
		Object[] event = null;
		// reuse the slot after the tail, if any
		if (tail != null) {
		    // A node already linked after the tail is reused before a new one is allocated; slot 0
		    // is kept as the link.
		    event = (Object[]) tail[0];
		}
		// no free slot so allocate new
		if (event == null) {
		    event = new Object[10];
		    if (tail != null) {
			tail[0] = event;
		    } else {
			head = event;
		    }
		    tail = event;
		}
		event[1] = new Long(timestamp);
		event[2] = traceLevel;
		event[3] = trace;
		event[4] = arg;
		event[5] = format;
		event[6] = parms;
		event[7] = throwable;
		event[8] = hREF;
		event[9] = fREF;
		++length;
		// Wakes the consumer thread waiting in run().
		notifyAll();
	    }
	}

	/*
	 * private
	 */

	private Object[] head;
	private Object[] tail;
	private int length;
    }
}
