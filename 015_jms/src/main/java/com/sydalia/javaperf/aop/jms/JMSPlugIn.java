/*
 * Registers the send, request-reply wrapper and onMessage aspects with the shared AOP plug-in
 * during initialization, each under its own fully qualified class name.
 */
package com.sydalia.javaperf.aop.jms;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.plugin.AbstractPlugIn;

public class JMSPlugIn extends AbstractPlugIn
{
   protected void initialize()
   throws Exception
   {
		// Add the JMS aspects to the AOP plug-in.
   	AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.jms.JMSSendAspect", new JMSSendAspect());
		// The wrapper's per-thread flag decides whether the send aspect colors a message or logs
		// the send as asynchronous.
		AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.jms.JMSRequestReplyWrapperAspect", new JMSRequestReplyWrapperAspect());
		AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.jms.JMSOnMessageAspect", new JMSOnMessageAspect());
   }
}
