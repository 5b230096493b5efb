/*
 * Carries a tracking color across CORBA calls and logs the client side of each outgoing call. In
 * send_request, the current class and method are read from the Logger's per-thread stacks, an
 * exit-point message is logged, the pair is pushed onto this class's own per-thread stacks and,
 * when coloring is on, the outgoing color is attached as a service context. A reply, exception or
 * other outcome pops that pair and logs the matching end message. On the server side,
 * receive_request_service_contexts reads the same context id and hands the color to the Logger.
 * Calls to resolve_complete_info are skipped, and each active hook traces its own failures instead
 * of throwing them into the call.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Stack;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class PreciseSmartlinkPortableInterceptor
    extends LocalObject
    implements ClientRequestInterceptor, ServerRequestInterceptor {
    private static final Trace trace = Trace.getInstance(PreciseSmartlinkPortableInterceptor.class);

    // Skip the internal resolve_complete_info call
    private boolean isInterceptorEnabled(ClientRequestInfo cri) {
        if (cri.operation().equals("resolve_complete_info")) {
            return false;
        }
        return true;
    }

    // Skip the internal resolve_complete_info call
    private boolean isInterceptorEnabled(ServerRequestInfo sri) {
        if (sri.operation().equals("resolve_complete_info")) {
            return false;
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ClientRequestInterceptor#send_request(org.omg.PortableInterceptor.ClientRequestInfo)
     */
    public synchronized void send_request(ClientRequestInfo cri) throws ForwardRequest {
        try {
            if (!isInterceptorEnabled(cri)) {
                return;
            }
            // When the Logger's class stack is non-empty, this fills className and methodName and
            // pushes them on the local stacks. Otherwise both stay null and nothing below runs, so
            // no exit message and no color are sent.
            getDetailsFromLogger();
            if (className != null && methodName != null) {
                LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
                // Logs the start of the outgoing call; callLoggerEndRMI sends the same message
                // with 1 in place of this 0.
                Logger.sendLogMessage(5, SmartlinkNode.RMI_TYPE, null, className, 
                        methodName, 0, null);
                if (SmartlinkManager.isColoringEnabled()) {
                    String colorString = Logger.getOutgoingColor();
                    if (colorString != null) {
                        
                        // Encoded with the platform default charset, as
                        // receive_request_service_contexts decodes it, so client and server must
                        // share that charset for the color to match.
                        byte[] abColor = colorString.getBytes();
                    
                        ServiceContext sc = new ServiceContext(CONTEXT_ID, abColor);
                        // Passing true replaces any context already added under CONTEXT_ID for
                        // this request instead of failing as a duplicate.
                        cri.add_request_service_context(sc, true);
                        trace.log(TraceLevel.DEBUG, "RMI send_request: operation= " + cri.operation() 
                                + "; sent color = " + colorString);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps tracking failures out of the remote invocation, so this
            // method never actually raises ForwardRequest.
            trace.log(TraceLevel.WARNING, this, "ignored", t);
        }
    }
    
    // Logs the RMI exit event for the call recorded in send_request
    public void receive_reply(ClientRequestInfo cri) {
        try {
            if (!isInterceptorEnabled(cri)) {
                return;
            }
            // Pops the pair pushed by send_request on this thread; with synchronous nested calls
            // on one thread, replies arrive in reverse order, so each pop matches the most recent
            // push.
            callLoggerEndRMI();
        } catch (Throwable t) {
            trace.log(TraceLevel.WARNING, this, "ignored", t);
        }
    }

    // Same as receive_reply
    public void receive_exception(ClientRequestInfo cri) throws ForwardRequest {
        try {
            if (!isInterceptorEnabled(cri)) {
                return;
            }
            // Popping on failure too keeps a failed call's entry from being taken by a later
            // reply.
            callLoggerEndRMI();
        } catch (Throwable t) {
            trace.log(TraceLevel.WARNING, this, "ignored", t);
        }
    }

    // Same as receive_reply
    public void receive_other(ClientRequestInfo cri) throws ForwardRequest {
        try {
            if (!isInterceptorEnabled(cri)) {
                return;
            }
            callLoggerEndRMI();
        } catch (Throwable t) {
            trace.log(TraceLevel.WARNING, this, "ignored", t);
        }
    }
    
    /**
     * Scratch values shared by all threads through this one interceptor instance; they are written
     * and read only inside the synchronized send_request and callLoggerEndRMI, so one thread
     * cannot pick up another's pair.
     */
    private String className = null; 
    private String methodName = null;  

    // Takes the current ejb class name and method name from the Logger
    // and keeps them on the local stacks for the reply
    private void getDetailsFromLogger() {        
        className = methodName = null;

        // The Logger's stacks are only peeked, not popped, so its own bookkeeping is left
        // unchanged.
        if (!((Stack) Logger.ejbClassName.get()).empty()) {
            // Get className
            className = ((Stack) Logger.ejbClassName.get()).peek().toString();
            methodName = ((Stack) Logger.ejbMethodName.get()).peek().toString();
            
            // keep them for the reply
            ((Stack) ejbClassName.get()).push(className);
            ((Stack) ejbMethodName.get()).push(methodName);
        }
    }
    
    private synchronized void callLoggerEndRMI() {
        getDetailsFromLocalStack();
        if (className != null && methodName != null) {
            Logger.sendLogMessage(5, SmartlinkNode.RMI_TYPE, null, className,
                    methodName, 1, null);
        }
    }

    private void getDetailsFromLocalStack() {        
        className = methodName = null;
        
        // An empty local stack leaves both names null, so callLoggerEndRMI sends nothing.
        if (!((Stack) ejbClassName.get()).empty()) {
            className = ((Stack) ejbClassName.get()).pop().toString();
            methodName = ((Stack) ejbMethodName.get()).pop().toString();
        }
    }


    
    // class names of outgoing calls waiting for their reply
    public static ThreadLocal ejbClassName = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Stack();
        }
    };
    
    // method names of outgoing calls waiting for their reply
    public static ThreadLocal ejbMethodName = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Stack();
        }
    };
    
    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ServerRequestInterceptor#receive_request(org.omg.PortableInterceptor.ServerRequestInfo)
     */
    public void receive_request(ServerRequestInfo sri)
        throws org.omg.PortableInterceptor.ForwardRequest {

    }
    
    
    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ServerRequestInterceptor#receive_request_service_contexts(org.omg.PortableInterceptor.ServerRequestInfo)
     */
    public void receive_request_service_contexts(ServerRequestInfo sri) throws ForwardRequest {
        try {
            if (!isInterceptorEnabled(sri)) {
                return;
            }
            // Cleared first, so a request without a usable color does not keep a color set by an
            // earlier request.
            Logger.setIncomingColor(null);
            
            ServiceContext sc = null;
            try {
                // The lookup throws when the request carries no context with this id; the catch
                // turns that into sc staying null.
                sc = sri.get_request_service_context(CONTEXT_ID);
            } catch (Throwable t) {
                // no color context on this request
            }
            
            String inColor = null;
            if (sc != null) {
                // The bytes are copied and decoded with the default charset, mirroring getBytes in
                // send_request; an empty array gives an empty string.
                byte[] bytes = new byte[sc.context_data.length];
                System.arraycopy(sc.context_data, 0, bytes, 0, sc.context_data.length);
                inColor = new String(bytes);
                
                // An empty or single-space color counts as no color, leaving the null set above in
                // place.
                if (inColor.length() > 0 && !inColor.equals(" ")) {
                    Logger.setIncomingColor(inColor);
                    Logger.smartlinkClientServerIndication.set(new Integer(4));
                    trace.log(TraceLevel.DEBUG, "RMI receive_request_service_contexts: recevied smartlink color " + inColor);
                }
            }
        } catch (Throwable t) {
            trace.log(TraceLevel.WARNING, this, "ignored", t);
        }
    }
    

    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ServerRequestInterceptor#send_reply(org.omg.PortableInterceptor.ServerRequestInfo)
     */
    public void send_reply(ServerRequestInfo sri) {
    }

    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ServerRequestInterceptor#send_exception(org.omg.PortableInterceptor.ServerRequestInfo)
     */
    public void send_exception(ServerRequestInfo sri) throws ForwardRequest {
    }

    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ServerRequestInterceptor#send_other(org.omg.PortableInterceptor.ServerRequestInfo)
     */
    public void send_other(ServerRequestInfo sri) throws ForwardRequest {
    }
    
    
    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.ClientRequestInterceptor#send_poll(org.omg.PortableInterceptor.ClientRequestInfo)
     */
    public void send_poll(ClientRequestInfo cri) {
        // not needed.
    }
    
    /**
     * Starts at 10 and multiplies by each character code in turn; int overflow wraps the same way
     * on every JVM, so client and server compute the same id, which they must for the context to
     * be found.
     */
    private static int buildContextId() {
		String s = "Precise~SmartLink";
		int hashCode = 10;
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			hashCode *= ac[i];
		}
		return hashCode;
	}

    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.Interceptor#name()
     */
    public String name() {
        // A non-empty name makes this a named interceptor, so the ORB would reject a second
        // instance of this class added to the same interceptor list as a duplicate.
        return getClass().getName();
    }

    /* (non-Javadoc)
     * @see org.omg.PortableInterceptor.Interceptor#destroy()
     */
    public void destroy() {
    }

    /**
     * Computed once when the class is initialized, before any hook can use it.
     */
    private static final int CONTEXT_ID = buildContextId();
    
}
