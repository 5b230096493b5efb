/*
 * Checks that both detector class loaders, DetectClassLoader12 and DetectClassLoader11, return the
 * very Class the system already has for javax.naming.Name, after the detector settings are read.
 */
package mic.detector.utils;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talvinex.INIProperties;

class DetectClassLoaderTest {

	@BeforeAll
	static void readSettings() {
		INIProperties.readINI("detector.ini", "Detector");
	}

	@Test
	void detectorLoaderLeavesClassesOutsideItsSourcesToTheSystem() throws Exception {
		assertSame(javax.naming.Name.class, new DetectClassLoader12().loadClass("javax.naming.Name"));
		assertSame(javax.naming.Name.class, new DetectClassLoader11().loadClass("javax.naming.Name"));
	}
}
