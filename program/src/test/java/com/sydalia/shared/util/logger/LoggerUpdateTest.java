package com.sydalia.shared.util.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A logger made while another thread reads its settings from the registry: the focal point check
 * of the registry holds the registry's lock and logs, so a logger's registry read must not hold
 * the loggers' lock (the STS statistics thread and the smartlink summary mains met that way).
 */
class LoggerUpdateTest {

	/** In a JVM of its own on a copy of the installed root, since a deadlock can't be undone. */
	public static void main(String[] arguments) throws Exception {
		// This logger's settings are read from the registry.
		Thread reader = new Thread(() -> LogService.loadLogger("test.reader", null, "IN", "INBA", null, null, false, null));
		// Holding the registry builder's class lock blocks the reader in the middle of its
		// registry read. Waiting for BLOCKED makes sure the reader is there before the second
		// logger is made.
		synchronized (RegistryRequestBuilder.class) {
			reader.start();
			while (reader.getState() != Thread.State.BLOCKED) {
				Thread.sleep(20);
			}
			// If making a logger waited for a loggers' lock that the blocked reader holds, this
			// call would never return.
			LogService.loadLogger("test.checker", null, "IN", "INBA", null, null, false, null);
		}
		reader.join();
		System.exit(0);
	}

	@Test
	void aLoggerIsMadeWhileTheRegistryIsBusyWithAnotherOnesSettings(@TempDir Path root) throws Exception {
		InstalledRoot.copy(root);
		// Runs the main in a child JVM whose working directory is the copy, with the root folder
		// set to ".".
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), LoggerUpdateTest.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		// The bounded wait and the forced end keep a deadlocked child from hanging the build; a
		// timeout fails as a deadlock.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue(ended, "deadlock");
		assertEquals(0, process.exitValue());
	}
}
