package com.sydalia.pulse.pulsefocal.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's stop, by its main in a JVM of its own in an installation folder: it takes the
 * alerts focal point's indication away from the sentry, and no other product's.
 */
class StopFocalTest {

	@Test
	void takesTheFocalPointsIndicationAwayFromTheSentry(@TempDir Path root) throws Exception {
		// The child JVM takes the temporary folder as its root, so the agents folder must sit
		// below it.
		Path agents = Files.createDirectories(root.resolve("infra/sentry/agents"));
		Files.write(agents.resolve("PF_FP.xml"), "<indication/>".getBytes());
		Files.write(agents.resolve("IN_FP.xml"), "<indication/>".getBytes());
		// The working directory is the root and I3_ROOT_FOLDER is ".", so the stop resolves the
		// temporary installation.
		Process stop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), StopFocal.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("stop.out").toFile()).start();
		// The stop must exit with 0.
		assertEquals(0, stop.waitFor());
		assertFalse(Files.exists(agents.resolve("PF_FP.xml")));
		// IN_FP belongs to another product and must stay.
		assertTrue(Files.exists(agents.resolve("IN_FP.xml")));
	}
}
