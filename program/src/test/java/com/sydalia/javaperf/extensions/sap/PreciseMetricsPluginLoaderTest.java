/*
 * Drives the two servlet loaders and a host-initialized start-up class against a Recorder engine,
 * and restores the previous engine in each finally block. The host helper builds dynamic proxies
 * of servlet API interfaces, so init and service run without a container. For each servlet, the
 * test checks the start-up class it registers, the two class-loader extensions it hands over, and
 * the one-line page its GET writes.
 */
package com.sydalia.javaperf.extensions.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoaderTest.Recorder;
import com.sydalia.javaperf.metrics.Engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The SAP servlets of the metrics engine, initialized and then asked as the servlet container does:
 * the initialization registers the SAP start-up class with the engine, a GET answers that it did.
 */
class PreciseMetricsPluginLoaderTest {

	/**
	 * The proxy answers getMethod with "GET", so HttpServlet.service dispatches to doGet. Any
	 * other method returns answer when its return type accepts it, and null otherwise. Example:
	 * the response proxy built with a PrintWriter returns that writer from getWriter.
	 */
	private static <T> T host(Class<T> type, Object answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) ->
			method.getName().equals("getMethod") ? "GET" : method.getReturnType().isInstance(answer) ? answer : null));
	}

	@Test
	void initializingTheServletRegistersTheSapStartupClass() throws Exception {
		// Saves the engine already in place, to put back in finally.
		Engine before = Engine.getInstance("SAP 7.0");
		try {
			// The servlets are paired by index with the start-up classes in loaders: index 0 with
			// JMXMetricsLoader64, index 1 with JMXMetricsLoader71.
			HttpServlet[] servlets = {new PreciseMetricsPluginLoader(), new PreciseMetricsPluginLoader71()};
			Class<?>[] loaders = {JMXMetricsLoader64.class, JMXMetricsLoader71.class};
			for (int i = 0; i < servlets.length; i++) {
				// A fresh Recorder for each servlet, so the extension count of 2 checked below is
				// per servlet and does not accumulate.
				Recorder engine = new Recorder();
				Engine.setInstance(engine);
				servlets[i].init(host(ServletConfig.class, null));
				StringWriter page = new StringWriter();

				servlets[i].service(host(HttpServletRequest.class, null), host(HttpServletResponse.class, new PrintWriter(page)));

				assertTrue(loaders[i].isInstance(engine.startupClasses.get(loaders[i].getName())));
				assertEquals(2, engine.extensions.size());
				// trim removes surrounding whitespace such as a line break after the message.
				assertEquals(servlets[i].getClass().getSimpleName() + " was initialized successfully", page.toString().trim());
			}
		} finally {
			Engine.setInstance(before);
		}
	}
	@Test
	void theSap70StartupClassRegistersWhenTheHostInitializesIt() throws Exception {
		Engine before = Engine.getInstance("SAP 7.0");
		try {
			Recorder engine = new Recorder();
			Engine.setInstance(engine);
			// Calls init directly, as the host would.
			new JMXMetricsLoader70().init();
			assertTrue(engine.startupClasses.get(JMXMetricsLoader70.class.getName()) instanceof JMXMetricsLoader70);
			// The second extension handed in carries the start-up class's own class loader.
			assertEquals(JMXMetricsLoader70.class.getClassLoader(), engine.extensions.get(1).getClassLoader());
		} finally {
			Engine.setInstance(before);
		}
	}
}
