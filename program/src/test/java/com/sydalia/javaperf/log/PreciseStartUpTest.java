/*
 * Loads the startup service by its class name and redirects standard output to a buffer. It then
 * runs the service's initialize with empty properties, followed by shutdown, and checks that both
 * init messages were printed.
 */
package com.sydalia.javaperf.log;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.ibm.websphere.runtime.CustomService;

class PreciseStartUpTest {

	@Test
	void serverStartsAndStopsTheCustomService() throws Exception {
		CustomService service = (CustomService) Class.forName("com.sydalia.javaperf.log.PreciseStartUp").newInstance();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, so every println reaches the buffer before the buffer is read below.
		System.setOut(new PrintStream(buffer, true));
		try {
			service.initialize(new Properties());
			service.shutdown();
		} finally {
			// Restoring in finally means a service that throws cannot leave the whole JVM's output
			// redirected for later tests.
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains("In the init of startup class"));
		assertTrue(buffer.toString().contains("Exiting the init of startup class"));
	}
}
