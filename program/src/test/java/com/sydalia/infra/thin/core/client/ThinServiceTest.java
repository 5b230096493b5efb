package com.sydalia.infra.thin.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.thin.InterfaceThinServiceStop;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thin agent's deploy service, started in its installation folder: it starts each worker that a
 * file of infra/deploy names, each in a class loader of its own, goes on past a worker it cannot
 * load, and stops the workers when the JVM ends.
 */
class ThinServiceTest {

	/** A worker as the deploy script registers one: it leaves a mark when it runs and when stopped. */
	public static class Worker implements Runnable, InterfaceThinServiceStop {
		public void run() {
			mark("ran");
		}

		public void stop() {
			mark("stopped");
		}

		/**
		 * Each mark is a file in the working directory named after the event, holding the class
		 * name of the loader that loaded Worker.
		 */
		private static void mark(String name) {
			try {
				Files.write(new File(name).toPath(), Worker.class.getClassLoader().getClass().getName().getBytes("UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void startsTheNamedWorkersAndStopsThemAtTheEnd(@TempDir Path folder) throws Exception {
		Files.createDirectories(folder.resolve("infra/deploy"));
		// An unloadable class with no line end; the service must go on and still start the other
		// workers.
		Files.write(folder.resolve("infra/deploy/missing.txt"), "com.sydalia.NoSuchWorker".getBytes("UTF-8"));
		// The trailing newline checks that the name is read without its line end.
		Files.write(folder.resolve("infra/deploy/web.txt"), (Worker.class.getName() + "\n").getBytes("UTF-8"));
		File output = folder.resolve("output.txt").toFile();
		int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ThinService.class.getName()).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(output).start().waitFor();
		// Exit 0 shows the unloadable worker did not end the service with a failure.
		assertEquals(0, exit);
		assertEquals(ThinServiceClassLoader.class.getName(), new String(Files.readAllBytes(folder.resolve("ran")), "UTF-8"));
		// This file exists only if stop() ran while the JVM was ending.
		assertTrue(Files.exists(folder.resolve("stopped")));
		String log = new String(Files.readAllBytes(folder.resolve("logs/infra.deploy.out")), "UTF-8");
		assertTrue(log.contains("Precise Deploy started successfully"));
		assertTrue(log.contains("Precise Deploy is stopping"));
	}
}
