package com.sydalia.javaperf.extensions.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WebLogic start-up class, in a JVM of its own: it takes the JVM's configuration directory from its argument and starts the agent's configuration. */
class IndepthLoaderTest {

	@Test
	void itLoadsTheConfigurationOfTheJVMThatItsArgumentNames(@TempDir File dir) throws Exception {
		File home = InstalledHome.copy(dir);
		// The last segment of the directory the argument names, app1, is the Server ID the agent
		// reports.
		File jvm = new File(home, "config/app1");
		jvm.mkdirs();
		// result[0] is the exit code of the JVM and result[1] its output.
		Object[] result = InstalledHome.run(new String[] {"-Dindepth.j2ee.useNative=false", "-Dindepth.j2ee.home=" + home},
				IndepthLoader.class.getName(), "indepth.j2ee.server=" + jvm);
		String output = (String) result[1];
		assertTrue(output.contains("Server ID      = app1") && output.contains("Collector Port = 2702"), output);
		assertEquals(0, result[0]);
	}
}
