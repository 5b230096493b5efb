package com.sydalia.javaperf.aop.jms;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

/*
 * The purpose of this aspect is to wrap synchronous JMS calls in 
 * order to log the call from call point to reception at the target.
 * The call from reception at the target to response (via the "onMessage" 
 * method) is handled by JMSOnMessageAspect.
 */

public class JMSRequestReplyWrapperAspect extends JMSAspect
{
	/**
	 * Per-thread flag set only between this aspect's preinvoke and postinvoke; JMSSendAspect reads
	 * it to tell sync sends from async ones.
	 */
	private static ThreadLocal isSyncJMSCall =	new ThreadLocal()
																							{
																								protected synchronized Object initialValue()
																								{
																									return new Boolean(false);
																								}
																							};

	/**
	 * Defaults to false on a thread that never entered a wrapped call.
	 */
	public static boolean isSyncJMSCall()
	{
		return ((Boolean)isSyncJMSCall.get()).booleanValue();
	}

	private static void setIsSyncJMSCall(boolean aValue)
	{
		isSyncJMSCall.set(new Boolean(aValue));
	}

   /**
    * The flag must be set before the wrapped call runs so that a send inside it is seen as
    * synchronous.
    */
   public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments)
   throws Exception  
   {
   	// Set a flag to indicate that we are inside a synchronous JMS call.
		setIsSyncJMSCall(true);

		// Send JMS call from point to reception at target.
		LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
		// Entry record (0) of a synchronous call; both postinvoke variants send the matching exit
		// record (1).
		Logger.sendLogMessage(MESSAGE_TYPE_JMS_CLIENT, JMS_CALL_CLASS, null, JMS_CALL_CLASS, JMS_CALL_METHOD, 0, null);
   }

   public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue)
   throws Exception  
   {
		// Send response from target.
      setIsSyncJMSCall(false);
   	Logger.sendLogMessage(MESSAGE_TYPE_JMS_CLIENT, JMS_CALL_CLASS, null, JMS_CALL_CLASS, JMS_CALL_METHOD, 1, null);

		return returnValue;
   }

   public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause)
   throws Exception
   {
		// Post-invoke when an exception is thrown.
      setIsSyncJMSCall(false);
   	Logger.sendLogMessage(MESSAGE_TYPE_JMS_CLIENT, JMS_CALL_CLASS, null, JMS_CALL_CLASS, JMS_CALL_METHOD, 1, null);
   }
}
