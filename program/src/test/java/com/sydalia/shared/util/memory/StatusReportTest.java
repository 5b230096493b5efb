/*
 * Runs StatusReport.main with System.out captured and checks that it prints one line with a time
 * and the total and free memory in kilobytes.
 */
package com.sydalia.shared.util.memory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StatusReportTest {

	@Test
	void mainPrintsOneMemoryLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			StatusReport.main(new String[0]);
		} finally {
			// Restoring in finally keeps later tests printing to the real stream even if main
			// throws.
			System.setOut(out);
		}
		assertTrue(buffer.toString().trim().matches("Memory Status: time\\(\\d+, .+\\) total\\(\\d+K\\) free\\(\\d+K\\)"), buffer.toString());
	}
}
