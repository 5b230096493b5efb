package com.sydalia.javaperf.aop.jms;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

/**
 * Handles send: inside a synchronous call it stamps the outgoing color on the message; otherwise,
 * if the async property is "true", it logs the send against the destination name.
 */
public class JMSSendAspect extends JMSAspect
{
	private final static Trace trace = Trace.getInstance(JMSSendAspect.class);

   public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments)
   throws Exception
   {
      try
      {
         // The outgoing color is only set on messages sent within a synchronous JMS call.
         if (SmartlinkManager.isColoringEnabled() && JMSRequestReplyWrapperAspect.isSyncJMSCall())
         {
            // Here a missing message is an error and the color step is skipped without logging an
            // async call.
            Object msg = getMessage(arguments);

            if (msg == null)
            {
               trace.log(TraceLevel.ERROR, "JMS send aspect could not find a message in the method arguments.");
               return;
            }

            Method setProperty = msg.getClass().getMethod("setStringProperty", new Class[] {String.class, String.class});

            // Color goes in as a string property so JMSOnMessageAspect on the receiving side can
            // read it with getStringProperty.
            setProperty.invoke(msg, new Object[] {JMS_COLOR_PROPERTY, Logger.getOutgoingColor()});
         }
         else if (!JMSRequestReplyWrapperAspect.isSyncJMSCall()
                  && "true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty(INST_ASYNC_JMS_PROPERTY)))
         {
            // Instruments async JMS calls only when they are not part of a sync call
            String destinationName = getDestinationName(arguments[0]);

            // Empty or non-queue/topic destinations are all reported as "Unknown_Queue", so log
            // entries still pair up.
            if (destinationName == null || destinationName.length() == 0)
            {
               destinationName = JMS_ASYNC_CALL_UNKNOWN_QUEUE;
            }

            LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
            // Entry record (0); postinvoke sends the exit (1) only under the same sync-flag and
            // property checks, so entry and exit stay paired unless the property changes in
            // between.
            Logger.sendLogMessage(MESSAGE_TYPE_JMS_CLIENT, JMS_CALL_CLASS, null, JMS_ASYNC_CALL_CLASS, destinationName, 0, null);
         }
      }
      catch (Exception e)
      {
         trace.log(TraceLevel.WARNING, "JMS send aspect failed in pre invoke ", e);
      }
   }

   public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue)
   throws Exception
   {
      try
      {
         // Post-invoke when a result is returned.
         // If this is a sync JMS call then we've already processed the message above.
         if (!JMSRequestReplyWrapperAspect.isSyncJMSCall())
         {
            // Instruments async JMS calls only when they are not part of a sync call
            if ("true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty(INST_ASYNC_JMS_PROPERTY)))
            {
               String destinationName = getDestinationName(arguments[0]);

               if (destinationName == null || destinationName.length() == 0)
               {
                  destinationName = JMS_ASYNC_CALL_UNKNOWN_QUEUE;
               }

               Logger.sendLogMessage(MESSAGE_TYPE_JMS_CLIENT, JMS_CALL_CLASS, null, JMS_ASYNC_CALL_CLASS, destinationName, 1, null);
             }
         }
      }
      catch (Exception e)
      {
         trace.log(TraceLevel.WARNING, "JMS send aspect failed in post invoke ", e);
      }

      // Returned even if logging failed, so instrumentation never changes the send's result.
      return returnValue;
   }

   public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause)
   throws Exception
   {
      // Post-invoke when an exception is thrown.
      try
      {
         // If this is a sync JMS call then we've already processed the message above.
         if (!JMSRequestReplyWrapperAspect.isSyncJMSCall())
         {
            // Instruments async JMS calls only when they are not part of a sync call
            if ("true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty(INST_ASYNC_JMS_PROPERTY)))
            {
               String destinationName = getDestinationName(arguments[0]);

               if (destinationName == null || destinationName.length() == 0)
               {
                  destinationName = JMS_ASYNC_CALL_UNKNOWN_QUEUE;
               }

               Logger.sendLogMessage(MESSAGE_TYPE_JMS_CLIENT, JMS_CALL_CLASS, null, JMS_ASYNC_CALL_CLASS, destinationName, 1, null);
            }
         }
      }
      catch (Exception e)
      {
         trace.log(TraceLevel.WARNING, "JMS send aspect failed in post invoke ", e);
      }
   }
}
