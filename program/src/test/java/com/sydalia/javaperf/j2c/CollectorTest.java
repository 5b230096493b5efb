package com.sydalia.javaperf.j2c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collector's main, in a JVM of its own: it loads the j2c plug-in and stops at the licence check. */
class CollectorTest {

	@Test
	void theCollectorStartsFromTheInstalledHomeAndStopsWithoutALicence(@TempDir File dir) throws Exception {
		File home = InstalledHome.copy(dir);
		// The home goes in as a system property. The run must end with exit code 0 even though it
		// stops at the licence check.
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.useNative=false" },
				Collector.class.getName());
		String output = (String) result[1];
		assertTrue(output.contains("validating the license"), output);
		assertTrue(output.contains("J2EE Collector Collector is stopping"), output);
		assertEquals(0, result[0]);
	}
}
