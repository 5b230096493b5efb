/*
 * Runs the ErrorMessage and TraceMessage demonstration mains with standard output captured and
 * checks the text they print. It also checks the two errors that TraceMessage's getters raise, one
 * for an absent key and one for a null key.
 */
package com.sydalia.javaperf.verifier.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The verifier's message demonstrations, run as their mains, and the typed parameter rules. */
class DiagnosticMessagesTest {

	/**
	 * Points System.out at a buffer only while the main runs. The finally puts the old stream back
	 * even when the main throws, so later tests and the runner print to the console again. Nothing
	 * here catches the main's exception, so a throwing main fails the calling test.
	 */
	private static String runMain(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void errorMessageDumpsItsIdAndParameters() {
		String printed = runMain(() -> ErrorMessage.main(new String[0]));

		assertTrue(printed.startsWith("[ERROR] "), printed);
		assertTrue(printed.contains(" errorId = AA201") && printed.contains(" host = localhost") && printed.contains(" port = 20712"), printed);
	}

	@Test
	void traceMessageGivesEachParameterOnlyAsTheTypeItHolds() {
		String printed = runMain(() -> TraceMessage.main(new String[0]));

		assertTrue(printed.contains("Key1 should be a String: String Value") && printed.contains("Key2 should be an int: 1"), printed);
		// These lines are printed output, not thrown exceptions, so the main catches its own
		// wrong-type errors and returns normally.
		assertTrue(printed.contains("Exception expected: The parameter does not appear to be a String: 1"), printed);
		assertTrue(printed.contains("Exception expected: The parameter does not appear to be an Integer: String Value"), printed);
	}

	@Test
	void aMissingOrNullKeyIsRefused() {
		TraceMessage message = new TraceMessage("m");
		// The message was built with no parameters, so any key is absent. A null key gets its own
		// message, distinct from the one for a missing key.
		assertEquals("No parameter exists with this key: k", assertThrows(Exception.class, () -> message.getIntParameter("k")).getMessage());
		assertEquals("Invalid Key", assertThrows(Exception.class, () -> message.getStringParameter(null)).getMessage());
	}
}
