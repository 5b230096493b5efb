/*
 * Holds the names and codes shared by the JMS aspects, plus two reflective helpers: one picks the
 * message out of an intercepted call's arguments, the other reads the queue or topic name of a
 * producer's destination. JMS types are matched only by their interface names, so nothing here
 * refers to JMS classes directly.
 */
package com.sydalia.javaperf.aop.jms;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;

import java.lang.reflect.Method;

public abstract class JMSAspect extends AbstractMethodAspect
{
   public final static String JMS_INVOCATION_TYPE = "JMS";

   public final static int MESSAGE_TYPE_JMS_CLIENT = 5;
   public final static int MESSAGE_TYPE_JMS_SERVER = 9;

   public final static String JMS_CALL_CLASS = "JMS";
   public final static String JMS_CALL_METHOD = "Call";

   public final static String JMS_ASYNC_CALL_CLASS = "Async_JMS";
   public final static String JMS_ASYNC_CALL_UNKNOWN_QUEUE = "Unknown_Queue";

   protected final static String MESSAGE_CLASS = "javax.jms.Message";
   protected final static String QUEUE_CLASS = "javax.jms.Queue";
   protected final static String TOPIC_CLASS = "javax.jms.Topic";

   /**
    * Bootstrap property that JMSSendAspect compares, ignoring case, with "true" before it logs
    * sends made outside a synchronous call.
    */
   protected final static String INST_ASYNC_JMS_PROPERTY = "indepth.j2ee.aop.jms.instrumentAsyncJMSCalls";

   /**
    * String property that JMSSendAspect sets on outgoing messages and JMSOnMessageAspect reads
    * back.
    */
   public final static String JMS_COLOR_PROPERTY = "I3_COLOR";

	/**
	 * Returns the first argument whose class implements javax.jms.Message or a subinterface of it,
	 * or null when none does or the array is empty.
	 */
	protected static Object getMessage(Object[] arguments)
	{
	   for (int i=0; i < arguments.length; i++)
	   {
	      if (isTypeof(arguments[i], MESSAGE_CLASS))
	         return arguments[i];
	   }
	
	   return null;
	}

   private static boolean isOrExtends(Class iface, String name)
   {
      if (iface.getName().equals(name))
         return true;

      Class[] supers = iface.getInterfaces();

      for (int i=0; i < supers.length; i++)
      {
         if (isOrExtends(supers[i], name))
            return true;
      }

      return false;
   }

   /**
    * Matches by interface name walking up superclasses and the interfaces they declare, including
    * the interfaces those extend, so a subinterface of the named one also matches.
    */
   protected static boolean isTypeof(Object obj, String isInterface)
   {
      Class objClass = obj.getClass();

      while (objClass != null)
      {
         Class[] interfaces = objClass.getInterfaces();

         for (int i=0; i < interfaces.length; i++)
         {
            if (isOrExtends(interfaces[i], isInterface))
               return true;
   	   }

   	   objClass = objClass.getSuperclass();
	   }

	   return false;
	}

	/**
	 * Calls the public getDestination() reflectively, so a producer without that method makes
	 * getMethod throw NoSuchMethodException to the caller; null means the destination is neither a
	 * queue nor a topic.
	 */
	protected static String getDestinationName(Object prod)
	throws Exception
	{
		Method getDestination = prod.getClass().getMethod("getDestination");
		
		Object destination = getDestination.invoke(prod);

		// The queue test comes first, so a destination that implements both interfaces reports its
		// queue name.
		if (isTypeof(destination, QUEUE_CLASS))
		{
		   // The destination is a queue.
	      Method getQueueName = destination.getClass().getMethod("getQueueName");

	      return (String)getQueueName.invoke(destination);
		}
		else if (isTypeof(destination, TOPIC_CLASS))
		{
		   // The destination is a topic.
		   Method getTopicName = destination.getClass().getMethod("getTopicName");

			return (String)getTopicName.invoke(destination);
		}
		else
		{
		   // The destination is not for queue or topic.
         return null;
      }
   }
}
