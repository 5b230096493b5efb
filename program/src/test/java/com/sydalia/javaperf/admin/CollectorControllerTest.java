package com.sydalia.javaperf.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The operations that CommandProcessor hands to the collector's controller; with no collector
 * listening, the controller reports it stopped.
 */
class CollectorControllerTest {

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
		assertEquals("+ FAIL" + System.lineSeparator() + "+ STOP", output[1].substring(output[1].indexOf("+ FAIL")));
	}
}
