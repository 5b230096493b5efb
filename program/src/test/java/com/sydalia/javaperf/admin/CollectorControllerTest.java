/*
 * Exercises CollectorController in two ways: in the test's own JVM, it runs the STATUS operation
 * and an unknown operation and captures both console streams. It also runs the class's main in a
 * separate JVM over a copied home. In that home, bin/j2c is a script that appends one line to
 * started.txt each time it is started. The home's collector.xml has its port pointed at a socket
 * that listens while the main runs.
 */
package com.sydalia.javaperf.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The operations that CommandProcessor hands to the collector's controller; with no collector
 * listening, the controller reports it stopped.
 */
class CollectorControllerTest {

	/**
	 * Swaps System.out and System.err for buffers and builds the controller with -T JECOL and -O
	 * set to the operation. It returns the trimmed standard output and error, in that order.
	 */
	private static String[] run(String operation) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		arguments.put("-T", "JECOL");
		arguments.put("-O", operation);
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			new CollectorController(arguments, operation);
		} finally {
			// Restored in finally, so a constructor that throws does not leave later tests writing
			// into these buffers.
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {outBytes.toString().trim(), errBytes.toString().trim()};
	}

	@Test
	void reportsTheStatusOfAStoppedCollector() {
		String[] output = run("STATUS");
		assertEquals("+ SUCCESS" + System.lineSeparator() + "+ STOP", output[0]);
	}

	@Test
	void failsAnUnknownOperation() {
		String[] output = run("RESTART");
		// Compares from the first "+ FAIL" onward, so anything the controller prints to standard
		// error before it does not matter.
		assertEquals("+ FAIL" + System.lineSeparator() + "+ STOP", output[1].substring(output[1].indexOf("+ FAIL")));
	}

	/** The trial main starts the home's bin/j2c (twice: in the constructor, then once more). */
	@Test
	void mainStartsTheCollectorOfTheHome(@TempDir Path dir) throws Exception {
		Path home = InstalledHome.copy(dir.toFile()).toPath();
		Path started = home.resolve("started.txt");
		Path j2c = Files.createDirectories(home.resolve("bin")).resolve("j2c");
		// The started file's path is single-quoted inside the script.
		Files.write(j2c, ("#!/bin/sh\necho started >> '" + started + "'\n").getBytes());
		j2c.toFile().setExecutable(true);
		Object[] run;
		try (ServerSocket collector = new ServerSocket(0)) {
			Path config = home.resolve("config/collector.xml");
			// Rewrites every <port>n</port> element in the copied config to the listening socket's
			// port.
			Files.write(config, new String(Files.readAllBytes(config)).replaceAll("<port>\\d+</port>", "<port>" + collector.getLocalPort() + "</port>").getBytes());
			run = InstalledHome.run(new String[] {"-Dindepth.j2ee.home=" + home}, CollectorController.class.getName());
		}
		assertTrue(((String) run[1]).contains("+ SUCCESS" + System.lineSeparator() + "+ START"), (String) run[1]);
		// Polls for up to 300 × 100 ms = 30 s until started.txt holds two lines, before the count
		// is asserted.
		for (int i = 0; i < 300 && !(Files.exists(started) && Files.readAllLines(started).size() == 2); i++) Thread.sleep(100);
		assertEquals(2, Files.readAllLines(started).size());
	}
}
