/*
 * Installs the agent with a configuration in which the leak seeker instrumenter tracks collections
 * but not string buffers, leaving out the runtime's package roots. It then runs a small program
 * named Cache, which prints the tracked-object count. One test checks that count; the other sets a
 * non-numeric maxTrackedObjects first and expects the same count.
 */
package com.sydalia.javaperf.leakseeker.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The leak seeker plug-ins through the installed home: the plug-in manager loads the leak seeker with
 * the instrumenter, whose configuration has the collections that a program allocates tracked by the
 * leak seeker's runtime plug-in.
 */
class LeakSeekerPlugInTest {

	@TempDir
	Path precise;

	private void install() throws Exception {
		// the program's collections are tracked, its string buffers and the runtime's classes not
		StringBuilder runtime = new StringBuilder();
		// Each listed package root goes into the exclude filter; Cache lies in the default
		// package, so its own allocations stay in scope.
		for (String name : new String[] {"java", "javax", "jdk", "sun", "com", "org"}) {
			runtime.append("<leakseeker-if-package content='").append(name).append("'/>");
		}
		AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.leakseeker.plugin.LeakSeekerInstrumenter'/>"
			+ "<leakseeker-config leakseeker-enabled='true' leakseeker-track-collections='true' leakseeker-track-stringbuffers='false'>"
			+ "<global-leakseeker-filter leakseeker-filter-enabled='true'><leakseeker-exclude-filter>" + runtime
			+ "</leakseeker-exclude-filter></global-leakseeker-filter><application-leakseeker-filter/>"
			+ "</leakseeker-config>");
	}

	@Test
	void theCollectionsThatAProgramAllocatesAreTracked() throws Exception {
		install();
		// One ArrayList and three HashMaps make 4 tracked objects; the StringBuffer is not counted
		// because buffer tracking is off.
		String output = AgentProgram.run(precise, "Cache", "import java.util.*;"
			+ "public class Cache { static List kept = new ArrayList();"
			+ "public static void main(String[] args) {"
			+ "for (int i = 0; i < 3; i++) kept.add(new HashMap());"
			+ "kept.add(new StringBuffer(\"not tracked\"));"
			+ "System.out.println(\"tracked \" + com.sydalia.javaperf.leakseeker.LeakSeekerRuntimePlugIn.getInstance().getCurrentCount()); } }");

		assertTrue(output.contains("tracked 4\n"), output);
	}

	@Test
	void aLimitThatIsNoNumberLeavesTheDefaultLimit() throws Exception {
		install();
		// kept is assigned in main rather than in a static initializer, so the property is set
		// before the first collection is allocated; the count stays 4, as in the first test.
		String output = AgentProgram.run(precise, "Cache", "import java.util.*;"
			+ "public class Cache { static List kept;"
			+ "public static void main(String[] args) {"
			+ "System.setProperty(\"leakseeker.runtime.maxTrackedObjects\", \"many\");"
			+ "kept = new ArrayList();"
			+ "for (int i = 0; i < 3; i++) kept.add(new HashMap());"
			+ "System.out.println(\"tracked \" + com.sydalia.javaperf.leakseeker.LeakSeekerRuntimePlugIn.getInstance().getCurrentCount()); } }");

		assertTrue(output.contains("tracked 4\n"), output);
	}
}
