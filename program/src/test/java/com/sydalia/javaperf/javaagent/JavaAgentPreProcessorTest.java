/*
 * Checks the agent's entry points. premain works out precise.home from where the agent jar lies on
 * the class path and starts the JavaAgent class its argument names. A blank or absent argument
 * selects DefaultJavaAgent, and PreciseAgentPreProcessor starts nothing for a class it cannot
 * find. RecordingAgent keeps the Instrumentation it was started with in a static field.
 */
package com.sydalia.javaperf.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.javaagent.agents.DefaultJavaAgent;
import com.sydalia.javaperf.javaagent.agents.JavaAgent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JavaAgentPreProcessorTest {

	private Properties saved;

	@BeforeEach
	void saveProperties() {
		// The clone lets the whole property set, including java.class.path changed below, be
		// restored after each test; the two keys are cleared so the entry points have to work them
		// out.
		saved = (Properties) System.getProperties().clone();
		System.clearProperty("precise.home");
		System.clearProperty("indepth.j2ee.server");
	}

	@AfterEach
	void restoreProperties() {
		System.setProperties(saved);
	}

	@Test
	void premainFindsTheInstallationAndStartsTheAgentNamedByItsArgument() {
		// Three levels above lib is /opt/precise, the expected home; the path need not exist.
		String lib = new File("/opt/precise/products/j2ee/lib").getAbsolutePath();
		System.setProperty("java.class.path", "app.jar" + File.pathSeparator + lib + File.separator + "indepthj2ee-agent.jar");
		// The handler answers every call with null.
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {Instrumentation.class}, (proxy, method, args) -> null);

		// The spaces around the class name show that the argument is trimmed.
		JavaAgentPreProcessor.premain(" " + RecordingAgent.class.getName() + " ", inst);

		assertEquals(new File("/opt/precise").getAbsolutePath(), System.getProperty("precise.home"));
		assertSame(inst, RecordingAgent.started);
	}

	@Test
	void noArgumentSelectsTheDefaultAgent() {
		assertEquals(DefaultJavaAgent.class.getName(), JavaAgentPreProcessor.findAgentClass(null));
		assertEquals(DefaultJavaAgent.class.getName(), JavaAgentPreProcessor.findAgentClass("  "));
	}

	@Test
	void thePreciseEntryStartsTheAgentItsArgumentNamesAndSurvivesAnUnknownOne() {
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {Instrumentation.class}, (proxy, method, args) -> null);
		// The field is static and the test order is not fixed, so it is reset before assertNull.
		RecordingAgent.started = null;

		PreciseAgentPreProcessor.premain("no.such.Agent", inst);
		assertNull(RecordingAgent.started);
		PreciseAgentPreProcessor.premain(RecordingAgent.class.getName() + " ", inst);
		assertSame(inst, RecordingAgent.started);
	}

	public static class RecordingAgent implements JavaAgent {
		static Instrumentation started;

		public void process(String agentArgs, Instrumentation inst) {
			started = inst;
		}
	}
}
