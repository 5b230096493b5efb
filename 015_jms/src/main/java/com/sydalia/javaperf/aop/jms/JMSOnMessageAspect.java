/*
 * Logs a received JMS message as a server-side entry point. Before the listener method runs, the
 * incoming color is read from the message's color property when coloring is on, and a start record
 * (flag 0) is sent. Either post hook sends the end record (flag 1) with the same class and method
 * names.
 */
package com.sydalia.javaperf.aop.jms;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

public class JMSOnMessageAspect extends JMSAspect
{
	private final static Trace trace = Trace.getInstance(JMSOnMessageAspect.class);

   public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments)
   throws Exception
   {
      try
      {
         if (SmartlinkManager.isColoringEnabled())
         {
            String incomingColor = null;

            Object msg = getMessage(arguments);

            if (msg != null)
            {
               Method getProperty = msg.getClass().getMethod("getStringProperty", new Class[] { String.class });

               incomingColor = (String)getProperty.invoke(msg, new Object[] {JMS_COLOR_PROPERTY});
            }

            // Called even when no message was found, in which case it is passed null.
            Logger.setIncomingColor(incomingColor);
         }

         LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_ENTRY_POINT);
         // Names the listener by the runtime class of arguments[0] and the intercepted method by
         // its index. Any failure here, such as an empty argument array, is only traced, so the
         // call still proceeds.
         Logger.sendLogMessage(MESSAGE_TYPE_JMS_SERVER, JMS_CALL_CLASS, null, arguments[0].getClass().getName(), handle.getInstrumentedClassInstanceHandle().getClassHandle().getMethodName(method), 0, null);
      }
      catch (Exception e)
      {
         trace.log(TraceLevel.WARNING, "JMS onMessage aspect failed in pre invoke ", e);
      }
   }

   public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue)
   throws Exception
   {
      // Unlike preinvoke, this call has no try block, so a failure here leaves the hook.
      Logger.sendLogMessage(MESSAGE_TYPE_JMS_SERVER, JMS_CALL_CLASS, null, arguments[0].getClass().getName(), handle.getInstrumentedClassInstanceHandle().getClassHandle().getMethodName(method), 1, null);
      return returnValue;
   }

   public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause)
   throws Exception
   {
		// Post-invoke when an exception is thrown.
      Logger.sendLogMessage(MESSAGE_TYPE_JMS_SERVER, JMS_CALL_CLASS, null, arguments[0].getClass().getName(), handle.getInstrumentedClassInstanceHandle().getClassHandle().getMethodName(method), 1, null);
   }
}
