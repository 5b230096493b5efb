/*
 * Drives the JMS send aspect directly through the AOP entry points with proxy producers and
 * destinations, and checks the events that LogRecorder collects. The instrumentAsyncJMSCalls
 * bootstrap property decides whether sends are logged, so it is set midway and removed in a
 * finally block, keeping it out of other tests that share the bootstrap properties.
 */
package com.sydalia.javaperf.aop.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;

/**
 * The JMS plug-in, loaded from the build's installed home, on asynchronous sends: each is logged
 * under the queue or topic that its producer sends to.
 */
class JMSPlugInTest {

	private static final String ASPECT = "com.sydalia.javaperf.aop.jms.JMSSendAspect";

	@Test
	void anAsynchronousSendIsLoggedUnderItsDestination() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.jms") instanceof JMSPlugIn);
		// Each argument array holds only a producer; the aspect reaches the destination name
		// through getDestination and then getQueueName or getTopicName.
		Object[] toQueue = {producer(destination(Queue.class, "getQueueName", "orders"))};
		Object[] toTopic = {producer(destination(Topic.class, "getTopicName", "prices"))};
		// An empty queue name is logged as Unknown_Queue, as the last expected event shows.
		Object[] toNoName = {producer(destination(Queue.class, "getQueueName", ""))};

		try (LogRecorder log = new LogRecorder(5)) {
			// not logged unless asynchronous sends are to be instrumented
			AOP.getAOP().preinvoke(ASPECT, null, 0, toQueue);
			// Only from here on are sends logged; the preinvoke above adds no event.
			BootstrapProperties.getInstance().setProperty("indepth.j2ee.aop.jms.instrumentAsyncJMSCalls", "true");
			AOP.getAOP().preinvoke(ASPECT, null, 0, toQueue);
			AOP.getAOP().postinvoke(ASPECT, null, 0, toQueue, (Object)null);
			AOP.getAOP().preinvoke(ASPECT, null, 0, toTopic);
			// The failure passed to postinvoke does not change the event, which still ends in
			// null.
			AOP.getAOP().postinvoke(ASPECT, null, 0, toNoName, new RuntimeException("refused"));

			assertEquals(Arrays.asList("begin JMS Async_JMS.orders null", "end JMS Async_JMS.orders null",
				"begin JMS Async_JMS.prices null", "end JMS Async_JMS.Unknown_Queue null"), log.events);
		} finally {
			BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.aop.jms.instrumentAsyncJMSCalls");
		}
	}

	/** A JMS provider's destination, answering only its name. */
	private static Object destination(Class type, final String nameMethod, final String name) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
				// Any other method, toString included, answers null.
				return method.getName().equals(nameMethod) ? name : null;
			}
		});
	}

	/** A JMS provider's producer, answering only its destination. */
	private static Object producer(final Object destination) {
		return Proxy.newProxyInstance(MessageProducer.class.getClassLoader(), new Class[] {MessageProducer.class}, new InvocationHandler() {
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
				// Calls other than getDestination answer null, so the producer offers the aspect
				// nothing else.
				return method.getName().equals("getDestination") ? destination : null;
			}
		});
	}
}
