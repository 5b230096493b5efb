package com.sydalia.javaperf.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime agent of a JVM that the survey planner instruments: asked by a client whether a
 * method is instrumented, it finds the class's handle and tells by name, with or without a
 * signature.
 */
class LocalRuntimeAgentTest {

	@TempDir
	Path precise;

	@Test
	void tellsWhichMethodsOfTheProgramAreInstrumented() throws Exception {
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<planner-config class-name='com.sydalia.javaperf.instrument.planner.SurveyPlanner'/>"
			+ "<survey-config survey-enabled='true' survey-counters-enabled='true' survey-timers-enabled='true'>"
			+ "<application-survey-filter survey-filter-enabled='true'><survey-include-filter><if-class content='Shop'/>"
			+ "</survey-include-filter></application-survey-filter></survey-config>");
		String output = AgentProgram.run(precise, "Shop", "import com.sydalia.javaperf.runtime.*;"
			+ "public class Shop { public static void main(String[] args) { new Shop().total(2, 3);"
			+ "RuntimeAgent agent = RuntimeAgent.connect(ClientType.ICU);"
			+ "for (String method : args) System.out.println(method + \" \" + agent.isInstrumented(method)); }"
			+ "int total(int count, int price) { int total = 0; for (int i = 0; i < count; i++) total += price; return total; } }",
			"Shop.total", "Shop.main([Ljava/lang/String;)V", "Shop.main()V", "Other.main");

		assertTrue(output.contains("Shop.total true\nShop.main([Ljava/lang/String;)V true\nShop.main()V false\nOther.main false\n"), output);
	}
}
