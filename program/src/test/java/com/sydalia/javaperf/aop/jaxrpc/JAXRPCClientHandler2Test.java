package com.sydalia.javaperf.aop.jaxrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Arrays;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;
import org.junit.jupiter.api.Test;

/**
 * The client handler that the JAX-RPC plug-in puts in a web-service client's handler chain, called
 * by Axis's JAX-RPC message context as a client's chain calls it: each call is logged under its
 * service and operation.
 */
class JAXRPCClientHandler2Test {

	@Test
	void aCallIsLoggedUnderItsServiceAndOperation() throws Exception {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.jaxrpc") instanceof JAXRPCPlugIn);
		JAXRPCClientHandler2 handler = new JAXRPCClientHandler2();

		try (LogRecorder log = new LogRecorder(10)) {
			// a message with no operation in its body is passed on unlogged
			handler.handleRequest(context(null));
			// The service name is the last path segment of the body element's namespace,
			// StockService. The operation is the element's own name, getQuote.
			handler.handleRequest(context("http://quotes.example/StockService"));
			// The response carries no body element; it ends the call that the request above began.
			handler.handleResponse(context(null));

			assertEquals(Arrays.asList("begin Web Service StockService.getQuote null", "end Web Service StockService.getQuote null"), log.events);
			// a call answered by a SOAP fault is ended as one answered by a response
			handler.handleRequest(context("http://quotes.example/RateService"));
			// Only the last event is checked: the fault ends the RateService call.
			handler.handleFault(context(null));
			assertEquals("end Web Service RateService.getQuote null", log.events.get(log.events.size() - 1));
		} finally {
			LoggerDTO.clearPassedData();
		}
	}

	private static MessageContext context(String namespace) throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		if (namespace != null) {
			message.getSOAPBody().addChildElement("getQuote", "q", namespace).addChildElement("symbol").addTextNode("ACME");
		}
		MessageContext context = new MessageContext(new AxisServer());
		context.setMessage(message);
		return context;
	}
}
