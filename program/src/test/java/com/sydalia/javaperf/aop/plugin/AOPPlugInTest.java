package com.sydalia.javaperf.aop.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AOP plug-in through the installed home: an aspect of the AOP configuration wraps the call
 * sites of a method that its invoke rule names, and a handler that the program registers under the
 * aspect's name sees each wrapped call.
 */
class AOPPlugInTest {

	@TempDir
	Path precise;

	@Test
	void anInvokeRuleOnASupertypeWrapsTheOrdinalCountedFromTheEnd() throws Exception {
		// &#10; stands for a newline inside the attribute, so the value holds one property per
		// line. Ordinal -2 counts from the end: of step(1), step(2) and step(3), -1 would be
		// step(3) and -2 is step(2). Walk$Base is the binary name of the nested class, and the
		// calls are made on its subclass Legs.
		AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.aop.AOPInstrumenter'><property name='aspects' value='"
			+ "aspects=steps&#10;aspect.steps.handler.class=steps&#10;aspect.steps.target.class=Walk&#10;aspect.steps.target.method=run&#10;"
			+ "aspect.steps.target.invoke.extends=Walk$Base&#10;aspect.steps.target.invoke.method=step&#10;"
			+ "aspect.steps.target.invoke.ordinal=-2'/></class-instrumenter-config>");
		// The handler prints the last element of the invoke's arguments, step's int. The output is
		// checked only at its end, so earlier output from the agent doesn't matter.
		String output = AgentProgram.run(precise, "Walk", "public class Walk {"
			+ "public static class Base { void step(int n) {} } public static class Legs extends Base {}"
			+ "static void run(Legs legs) { legs.step(1); legs.step(2); legs.step(3); }"
			+ "public static void main(String[] args) {"
			+ "com.sydalia.javaperf.aop.plugin.AOPPlugIn.getAOPPlugIn().registerInvokeAspect(\"steps\", new com.sydalia.javaperf.aop.plugin.AbstractInvokeAspect() {"
			+ "public void preinvoke(com.sydalia.javaperf.runtime.MetricsClassHandle handle, int method, Object[] arguments, int invoke, int ordinal, Object[] argumentsOfInvoke) {"
			+ "System.out.println(\"step \" + argumentsOfInvoke[argumentsOfInvoke.length - 1]); } });"
			+ "run(new Legs()); System.out.println(\"done\"); } }");

		// the call on the subclass, second from the end
		assertTrue(output.endsWith("step 2\ndone\n"), output);
	}
}
