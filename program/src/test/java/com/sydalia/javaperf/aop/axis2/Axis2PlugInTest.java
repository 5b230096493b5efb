package com.sydalia.javaperf.aop.axis2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Arrays;

import org.apache.axis2.context.MessageContext;
import org.junit.jupiter.api.Test;

/**
 * The Axis2 plug-in, loaded from the build's installed home, on an Axis2 client's sends: the call is
 * logged as a web service exit point named after its SOAP action.
 */
class Axis2PlugInTest {

	private static final String ASPECT = "com.sydalia.javaperf.aop.axis2.Axis2Aspect";

	/** The full name that the aspect hands on for a client send of this SOAP action. */
	private static String send(String soapAction) throws Throwable {
		MessageContext context = new MessageContext();
		context.setSoapAction(soapAction);
		// Slot 0 takes null, the message context slot 1.
		Object[] arguments = {null, context};
		// The full name is read between preinvoke and postinvoke; clearPassedData leaves nothing
		// for the next send.
		AOP.getAOP().preinvoke(ASPECT, null, 0, arguments);
		String fullName = LoggerDTO.getLoggerPassedData().getFullName();
		AOP.getAOP().postinvoke(ASPECT, null, 0, arguments, (Object) null);
		LoggerDTO.clearPassedData();
		return fullName;
	}

	@Test
	void aClientSendIsNamedAfterItsSoapAction() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.axis2") instanceof Axis2PlugIn);
		try (LogRecorder log = new LogRecorder(13)) {
			assertEquals("{http://shop.example/}Orders.place", send("http://shop.example/Orders/placeRequest"));
			assertEquals("Orders.cancel", send("urn:shop:Orders:cancel"));
			// not a client send: no message context
			AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {null, "body"});
			assertNull(LoggerDTO.getLoggerPassedData().getFullName());
			AOP.getAOP().postinvoke(ASPECT, null, 0, new Object[0], new RuntimeException("refused"));

			// One event per preinvoke and postinvoke, the call without a context included: three
			// calls, six events.
			assertEquals(6, log.events.size());
			// The events carry null class and method; the name is checked through the passed data.
			assertEquals(Arrays.asList("begin Web Service null.null null", "end Web Service null.null null"), log.events.subList(0, 2));
		}
	}
}
