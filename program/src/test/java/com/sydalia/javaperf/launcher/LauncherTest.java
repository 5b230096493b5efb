package com.sydalia.javaperf.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launchers start a program of one's own inside the agent, each in a JVM of its own (they end
 * the JVM on an error), on a copy of the build's installed home.
 */
class LauncherTest {

	@TempDir
	static File dir;
	static File home;

	/**
	 * Public with a main so the launchers can start it by name. It prints the greeting property
	 * and its arguments, to show both reached it.
	 */
	public static class Program {
		public static void main(String[] arguments) {
			System.out.println("Program " + System.getProperty("greeting") + " " + String.join(",", arguments));
		}
	}

	@BeforeAll
	static void copyTheHome() throws Exception {
		home = InstalledHome.copy(dir);
	}

	/** Runs a launcher; returns its exit code and output. */
	private static Object[] launch(String launcher, String... arguments) throws Exception {
		// Returns the exit code at index 0 and the output at index 1. The native part is turned
		// off.
		return InstalledHome.run(new String[] {
			"-Dindepth.j2ee.useNative=false",
			"-Dindepth.j2ee.server=" + new File(home, "config/app1"),
			// the factory of an application server's JVM: the default one adds to the extension
			// class loader, which is no URLClassLoader on a JVM past 8
			"-Dindepth.j2ee.launcher.classLoaderFactory.class=" + BootstrapClassLoaderFactory.class.getName() },
			"com.sydalia.javaperf.launcher." + launcher, arguments);
	}

	@Test
	void appLauncherRunsTheProgramWithItsOptionsAndArguments() throws Exception {
		Object[] result = launch("AppLauncher", "-Dgreeting=hi", Program.class.getName(), "a", "b");
		assertTrue(((String) result[1]).contains("Program hi a,b"), (String) result[1]);
		assertEquals(0, result[0]);
	}

	@Test
	void webSphereLauncherPutsTheServersLauncherAfterTheOptions() throws Exception {
		// The launcher's own options come before the main class, and the program still gets the
		// property and its argument.
		Object[] result = launch("WASAppLauncher", "-Dgreeting=was", Program.class.getName(), "x");
		assertTrue(((String) result[1]).contains("Program was x"), (String) result[1]);
	}

	@Test
	void jServLauncherStartsTheServletEngineOnItsProperties() throws Exception {
		File properties = new File(dir, "jserv.properties");
		// Two settings, which the expected "2 settings read" count depends on.
		java.nio.file.Files.write(properties.toPath(), "wrapper.classpath=/x\nport=8007\n".getBytes());
		Object[] result = launch("JServLauncher", properties.getPath());
		assertTrue(((String) result[1]).contains("JServ: 2 settings read from " + properties), (String) result[1]);
	}

	@Test
	void aMainClassThatIsNotThereEndsWithTheUsageAndExitCode1() throws Exception {
		// A class that cannot be loaded ends the launcher's JVM with exit code 1 and a message
		// naming the class.
		Object[] result = launch("AppLauncher", "no.such.Program");
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("(no.such.Program) could not be loaded"), (String) result[1]);
	}
}
