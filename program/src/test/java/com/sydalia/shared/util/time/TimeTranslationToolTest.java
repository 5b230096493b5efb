/*
 * Runs TimeTranslationTool's main with System.out captured: -d turns a date and time, given as one
 * or two arguments, into milliseconds, and -l turns milliseconds back into date text.
 */
package com.sydalia.shared.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TimeTranslationToolTest {

	/**
	 * The output is trimmed so a trailing line break doesn't matter, and System.out is restored in
	 * finally.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			TimeTranslationTool.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	@Test
	void dateAndMillisecondsConvertBothWays() {
		String millis = run("-d", "2020-01-02", "03:04");
		assertEquals("2020-01-02 03:04:00.0", run("-l", millis));
		assertEquals(millis, run("-d", "2020-01-02 03:04:00"));
	}

	@Test
	void badInputPrintsNoResult() {
		// On bad text the converters return -1 or "Exception" instead of throwing.
		assertEquals(-1, TimeTranslationTool.convert_Time_String_To_Long("02/01/2020"));
		assertEquals("Exception", TimeTranslationTool.convert_Time_Long_To_String("12x"));
		assertEquals("Invalid number of parameters.", run("-d"));
	}
}
