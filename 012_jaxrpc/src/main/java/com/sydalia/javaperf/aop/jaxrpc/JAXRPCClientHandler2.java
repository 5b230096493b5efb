/*
 * JAX-RPC client handler that logs a begin event for each outgoing SOAP request and a matching end
 * event for its response or fault. handleRequest takes the method from the local name of the first
 * body element and the service from the last path segment of that element's namespace URI. It then
 * logs the begin event, adds a color header when coloring is on, and pushes the service and method
 * onto a per-thread stack. handleResponse and handleFault pop that pair and log the end event, so
 * begin and end pair up last in first out on each thread. Every handler method returns true, so
 * the chain always continues.
 */
package com.sydalia.javaperf.aop.jaxrpc;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

public class JAXRPCClientHandler2 extends GenericHandler {

    private static final String I3HEADER = "i3_header";
    private static final String EMPTY_STRING = " ";
    /**
     * Shared by all instances, but each thread sees its own stack, so a response is matched with a
     * request made on the same thread.
     */
    private static WSCMStack wsCMStack = new WSCMStack();
    private static final Trace trace = Trace.getInstance(JAXRPCClientHandler2.class);
            
    /**
     * Declares no SOAP header blocks as processed by this handler.
     */
    public QName[] getHeaders() {
        return new QName[0];
    }

    public boolean handleRequest(MessageContext mc) {
        try {                
                trace.log(TraceLevel.DEBUG, this, "Start handleRequest");
                SOAPMessage msg = ((SOAPMessageContext)mc).getMessage(); 
                MimeHeaders hd = msg.getMimeHeaders(); 
                String method = getMethodName(mc);
                String uri = getURI(mc);
                
                // With no namespace URI, or no body element at all, the request passes on unlogged
                // and nothing is pushed.
                if(uri == null){
                	trace.log(TraceLevel.DEBUG, this, "@@@ Got null uri. SOAPMessage is:"+msg.toString());
                	return true;
                }
                // The service is the text after the last slash: a/b/OrderService gives
                // OrderService, and a URI with no slash is used whole.
                int lastSlash = uri.lastIndexOf('/');                
                String service = uri.substring(lastSlash < 0 ? 0 : lastSlash+1);
                
                // Marks this log as an exit point before the begin event is sent.
                LoggerDTO.getLoggerPassedData().
                                    setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
                Logger.sendLogMessage(Logger.MESSAGE_TYPE_WS_CLIENT, "Web Service", null, 
                                    service, method, 
                                    Logger.BEGIN_LOG_EVENT, null);                
                // The color goes out in the i3_header MIME header of the outgoing message, and
                // only when coloring is enabled.
                if (SmartlinkManager.isColoringEnabled()) {
                	String color = Logger.getOutgoingColor();
                    hd.addHeader(I3HEADER, color);
                    trace.log(TraceLevel.DEBUG, this, "Generated Logger call. Color: " + color+" method: " + method +" URI: " + uri);
                }                
                
                // Pushed only after logging succeeds; an exception earlier leaves the stack
                // unchanged and is only traced.
                String[] cmData = new String[] { service, method };
                wsCMStack.push(cmData);
        } catch(Throwable e) {        	
        	trace.log(TraceLevel.DEBUG, this, "Got exception: " + e);
        }
        return true;
    }

   public boolean handleResponse(MessageContext mc) {
       
       trace.log(TraceLevel.DEBUG, this, "Start handleResponse");

       // A null result means no pending entry on this thread, so no end event is sent.
       String[] cmData = wsCMStack.pop();
       if(cmData != null) {
           Logger.sendLogMessage(Logger.MESSAGE_TYPE_WS_CLIENT,
                   "Web Service", null,
                    cmData[0], cmData[1],
                           Logger.END_LOG_EVENT, null);
       }
       
       
       return true;
   }

   /**
    * Faults pop the entry for the faulted call and send its end message, as a response does.
    */
   public boolean handleFault(MessageContext mc) {
       return handleResponse(mc);
   }

   /**
    * Prints the event, method name and whole message to standard output; failures are traced, not
    * thrown.
    */
   protected void logSoapMessage(MessageContext mc, String event) {
    try {        
        System.out.println("*****************************");
        System.out.println("Event: " + event);
        System.out.println("Endpoint Method: " + getMethodName(mc));
        System.out.println("Soap message is: \n " +((SOAPMessageContext)mc).getMessage());
        System.out.println("*****************************");        
    } catch(Exception e) {
    	trace.log(TraceLevel.DEBUG, this, "Got exception: " + e);
    }
   }
   
   /**
    * Uses the local name of the first element child of the SOAP body as the method name; returns
    * null if there is none or if the cast or message access fails.
    */
   protected String getMethodName(MessageContext mc) {
    String methodName = null;
    try {
        SOAPMessageContext messageContext = (SOAPMessageContext) mc;
        Iterator i = messageContext.getMessage().getSOAPPart().getEnvelope().getBody().getChildElements();
        
        while(i.hasNext()) {
            Object obj = i.next();
            if(obj instanceof SOAPElement) {
                SOAPElement e = (SOAPElement)obj;
                methodName = e.getElementName().getLocalName();
                break;
            }
        }
    } catch(Exception e) {
    	trace.log(TraceLevel.DEBUG, this, "Got exception: " + e);
    }        
    return methodName;
   }
   
   /**
    * Same walk as getMethodName, but returns the first body element's namespace URI, or null.
    */
   protected String getURI(MessageContext mc) {
       String uri = null;
       try {
           SOAPMessageContext messageContext = (SOAPMessageContext) mc;
           Iterator i = messageContext.getMessage().getSOAPPart().getEnvelope().getBody().getChildElements();
           
           while(i.hasNext()) {
               Object obj = i.next();
               if(obj instanceof SOAPElement) {
                   SOAPElement e = (SOAPElement)obj;
                   uri = e.getElementName().getURI();
                   break;
               }
           }
       } catch(Exception e) {
       	    trace.log(TraceLevel.DEBUG, this, "Got exception: " + e);
       }        
       return uri;
   }   
}
