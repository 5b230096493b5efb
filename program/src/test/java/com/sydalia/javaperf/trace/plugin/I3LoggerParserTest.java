/*
 * Tests I3LoggerParser, which turns each multi-line record of an I3 logger file into one summary
 * line. capture swaps the standard streams for in-memory buffers, and restore puts the originals
 * back after each test, so printed text can be compared exactly.
 */
package com.sydalia.javaperf.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class I3LoggerParserTest {

	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setErr(err);
	}

	@Test
	void eachRecordOfALogBecomesOneLineFollowedByItsBody(@TempDir File dir) throws Exception {
		File log = new File(dir, "j2ee.j2c.log");
		// Two records separated by rule lines. The first has three dash-separated fields in its ID
		// line, plus a continuation line and a blank line after Msg. The second has two fields and
		// nothing after Msg.
		Files.write(log.toPath(), ("ID        : SEVERE - main - 7099002\n"
			+ "Time      : 2026-12-12 13:00:01.100\n"
			+ "Msg       : Collector: Error on startup: port in use\n"
			+ "    at Collector.start\n"
			+ "\n"
			+ "========================================\n"
			+ "ID        : INFO - worker-2\n"
			+ "Time      : 2026-12-12 13:00:02.200\n"
			+ "Msg       : Collector: Started\n"
			+ "========================================\n").getBytes());
		capture();

		I3LoggerParser.main(new String[] {log.getPath()});

		// Each record becomes [level] [time], two spaces and the message. Continuation lines are
		// copied unchanged, and the output ends with an empty line. Platform line ends are turned
		// into \n before the comparison.
		assertEquals("*** Converting " + log.getPath() + " ***\n"
			+ "[SEVERE] [2026-12-12 13:00:01.100]  Collector: Error on startup: port in use\n"
			+ "    at Collector.start\n"
			+ "[INFO] [2026-12-12 13:00:02.200]  Collector: Started\n"
			+ "\n", printed.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	void anIdLineWithoutItsDashEndsTheConversionWithAnError() {
		capture();

		// An ID line with no dash after the level cannot be split, so conversion stops with an
		// error on System.err and prints nothing on System.out.
		I3LoggerParser.convertFile(new ByteArrayInputStream("ID        : SEVERE\nMsg       : lost\n".getBytes()));

		assertTrue(errors.toString().contains("!!! Unexpected error converting file !!!"), errors.toString());
		assertEquals("", printed.toString());
	}

	private void capture() {
		// Auto-flush pushes every println into the buffers at once.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(errors, true));
	}
}
