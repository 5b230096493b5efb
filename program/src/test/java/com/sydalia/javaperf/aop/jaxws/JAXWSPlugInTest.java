package com.sydalia.javaperf.aop.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

import org.junit.jupiter.api.Test;

/**
 * The JAX-WS plug-in, loaded from the build's installed home: its handler goes once into a
 * binding's chain beside the application's own, and reads the incoming color from the HTTP
 * headers that the JAX-WS runtime puts in the message context.
 */
class JAXWSPlugInTest {

	@Test
	void theHandlerJoinsTheChainOnceAndReadsTheIncomingColor() throws Exception {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.jaxws") instanceof JAXWSPlugIn);
		J2EEHandlerChainImpl chains = new J2EEHandlerChainImpl();
		final List<Handler> chain = new ArrayList<Handler>();
		// The application's own handler, over an empty map.
		chain.add((Handler) proxy(Handler.class, new HashMap<String, Object>()));
		Binding binding = (Binding) proxy(Binding.class, null, chain);

		// The plug-in's handler goes in after the application's, at index 1.
		assertTrue(chains.addHandlerToBinding(binding, chains.getHTTPHandler()));
		// a second injection finds the handler there already
		assertTrue(chains.addHandlerToBinding(binding, chains.getHTTPHandler()));
		// With no binding, nothing is inserted.
		assertFalse(chains.handlerChainInsert(null, chains.getHTTPHandler()));
		assertEquals(2, chain.size());
		assertTrue(chain.get(1) instanceof HTTPJAXWSHandler);

		Map<String, Object> context = new HashMap<String, Object>();
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Content-Type", Arrays.asList("text/xml"));
		// Values of one header come as a list; the color is read past the null to "blue".
		headers.put("I3_HEADER", Arrays.asList(null, "blue"));
		context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		try {
			((HTTPJAXWSHandler) chain.get(1)).extractColor((MessageContext) proxy(LogicalMessageContext.class, context));
			assertEquals("blue", Logger.getIncomingColor());
		} finally {
			// The color stays in Logger otherwise, and later tests in this JVM would see it.
			Logger.setIncomingColor(null);
		}
	}

	private static Object proxy(Class<?> type, Map<String, Object> context) {
		return proxy(type, context, null);
	}

	/** The JAX-WS runtime's object: a message context over a map, or a binding holding a chain. */
	private static Object proxy(Class<?> type, final Map<String, Object> context, final List<Handler> chain) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("get"))
					return context.get(args[0]);
				// A copy, so the chain only changes through setHandlerChain.
				if (method.getName().equals("getHandlerChain"))
					return new ArrayList<Handler>(chain);
				if (method.getName().equals("setHandlerChain")) {
					chain.clear();
					chain.addAll((List<Handler>) args[0]);
				}
				return null;
			}
		});
	}
}
