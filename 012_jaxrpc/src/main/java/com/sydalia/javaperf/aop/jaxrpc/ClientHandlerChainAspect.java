/*
 * Method aspect that, before the intercepted call runs, adds a handler entry named I3_Handler to a
 * client handler list so that JAXRPCClientHandler2 sees each outgoing request and its response. It
 * reaches the list through arguments[1] and uses reflection on classes loaded by name from the
 * system class loader. It builds a HandlerInfo naming JAXRPCClientHandler2 and inserts it right
 * after the last MMEHEADER_HANDLER entry. If an I3_Handler entry is already present, nothing is
 * added, so repeated calls on the same list don't add it twice. Both postinvoke hooks leave the
 * call's outcome as it is.
 */
package com.sydalia.javaperf.aop.jaxrpc;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

public class ClientHandlerChainAspect extends AbstractMethodAspect {

  private static final Trace trace = Trace.getInstance(ClientHandlerChainAspect.class);

  public void preinvoke(MetricsClassHandle handle, int key, Object[] arguments)
          throws Exception {
    try {
        trace.log(TraceLevel.DEBUG, this, "Start preinvoke");        
        ClassLoader systemCL = ClassLoader.getSystemClassLoader();
        // The HandlerInfo's handler class is set to JAXRPCClientHandler2, so the inserted entry
        // refers to that handler.
        Class handlerInfoClass = systemCL.loadClass("javax.xml.rpc.handler.HandlerInfo");
        Object handlerInfoInstance = handlerInfoClass.newInstance();
        Method setHandlerClassMethod = handlerInfoClass.getMethod("setHandlerClass", new Class[] { Class.class });
        setHandlerClassMethod.invoke(handlerInfoInstance, new Object[] { JAXRPCClientHandler2.class });
        Class handlerIteratorClass = systemCL.loadClass("weblogic.wsee.handler.HandlerIterator");
        Class handlerListImplClass = systemCL.loadClass("weblogic.wsee.handler.HandlerListImpl");
        Object handlerIteratorClassInstance = null;
        Object handlerListImplClassInstance =  handlerListImplClass.newInstance();
        // The intercepted method's second argument must be the handler iterator; the list returned
        // by its getHandlers is the one that insert changes below.
        handlerIteratorClassInstance = arguments[1];
        Method getHandlersMethod = handlerIteratorClass.getMethod("getHandlers", (Class[])null);
        handlerListImplClassInstance = getHandlersMethod.invoke(handlerIteratorClassInstance, null);
        Method sizeMethod = handlerListImplClassInstance.getClass().getMethod("size", (Class[])null);
        Object oHandkersSize = sizeMethod.invoke(handlerListImplClassInstance, null);
        Integer hSize = (Integer)oHandkersSize;
        Method getNameMethod = handlerListImplClassInstance.getClass().getMethod("getName", new Class[] {int.class });
        int index = 0;
        boolean addI3Header = true;
        // index ends at the last MMEHEADER_HANDLER position. For example, names [A,
        // MMEHEADER_HANDLER, B] give index 1 and insertion at 2; with no such name, index stays 0
        // and the entry goes in at 1. Finding I3_Handler stops the scan and cancels the insert.
        for (int j=0; j<hSize.intValue(); j++) {
            Object oHandlerName = getNameMethod.invoke(handlerListImplClassInstance, new Object[] { new Integer(j) } );
            trace.log(TraceLevel.DEBUG, this, "Handler Name " + oHandlerName);
            if (oHandlerName.toString().startsWith("MMEHEADER_HANDLER")) {
                index = j;                
            } else if (oHandlerName.toString().startsWith("I3_Handler")) {
                trace.log(TraceLevel.DEBUG, this, "I3 hearder already exists.. ");
                addI3Header = false;
                break;
            }
        }
        
        // Insert the I3 handler right after the last MMEHEADER handler (or at position 1)
        if (addI3Header) {
	        Method insertMethod = handlerListImplClassInstance.getClass().getMethod("insert", new Class[] {String.class, int.class, handlerInfoClass });
	        insertMethod.invoke(handlerListImplClassInstance, new Object[] { "I3_Handler", new Integer(index+1), handlerInfoInstance });
	        trace.log(TraceLevel.DEBUG, this, "Added i3 header at " + (index + 1) +" place");
        }
        
        trace.log(TraceLevel.DEBUG, this, "End preinvoke");        
    } catch(Throwable e) {
        System.err.println("Exception in preinvoke : " + e);
        e.printStackTrace();
    }    
  }

  public void postinvoke(MetricsClassHandle handle, int key, Object[] arguments, Throwable exception)
          throws Exception {
  }

  /**
   * Returning returnValue unchanged leaves the intercepted method's result as it was.
   */
  public Object postinvoke(MetricsClassHandle handle, int key, Object[] arguments, Object returnValue)
          throws Exception {
      return returnValue;
  }
}
