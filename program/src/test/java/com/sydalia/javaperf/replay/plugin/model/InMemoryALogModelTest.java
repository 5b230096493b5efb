/*
 * Builds InMemoryALogModel from log files that log() writes into a temporary folder, each line
 * made by line() in the tab-separated layout the model parses. One test checks the header values
 * taken from the file name, the nesting of each thread's calls and the parsed fields of a call.
 * The other checks that a badly named file and an unmatched end are both refused with IOException.
 */
package com.sydalia.javaperf.replay.plugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.javaperf.replay.plugin.ThreadAction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An action log, as the replay window reads it: the file's name gives the JVM and the times, and
 * each thread's calls nest by their begin and end lines.
 */
class InMemoryALogModelTest {

	@TempDir
	File dir;

	@Test
	void theCallsOfEachThreadNestUnderTheCallsThatMadeThem() throws Exception {
		// t2's whole CartServlet call falls between t1's begin and end of doGet, so nesting has to
		// follow each thread on its own and not the order of the lines.
		InMemoryALogModel model = new InMemoryALogModel(log("a_logger_jvm1_1700000000000_1700000060000.log",
			line(1000, "t1", "OrderServlet", "BEGIN", "doGet", "GET:id=7", "null"),
			line(1200, "t1", "OrderDao", "BEGIN", "executeQuery", "GET", "select * from orders"),
			line(1300, "t1", "OrderDao", "END", "executeQuery", "GET", "select * from orders"),
			line(2000, "t2", "CartServlet", "BEGIN", "doPost", "POST", "null"),
			line(2500, "t2", "CartServlet", "END", "doPost", "POST", "null"),
			line(3000, "t1", "OrderServlet", "END", "doGet", "GET", "null")));

		assertEquals("jvm1", model.getJvmID());
		assertEquals(1700000000000L, model.getStartTime());
		assertEquals(1700000060000L, model.getEndTime());
		// The action count is six, the number of lines, not the three calls.
		assertEquals(6, model.getActionCount());
		assertEquals(Arrays.asList("t1", "t2"), model.getThreadNames());
		// t1 has one top-level action, doGet; executeQuery is reached only as its child.
		assertEquals(1, model.getActionCountForThread("t1"));
		ThreadAction doGet = model.getActionForThread("t1", 0);
		assertEquals("GET", doGet.getMethod());
		// The begin line's method field GET:id=7 splits at the colon into the method and its
		// argument.
		assertEquals("id=7", doGet.getArgument());
		assertEquals("OrderDao.executeQuery()", doGet.getChildAction(0).toString());
		assertEquals("select * from orders", doGet.getChildAction(0).getSql().getSql());
	}

	@Test
	void aLogNamedOrNestedOtherwiseIsRefused() throws Exception {
		String begin = line(1000, "t1", "OrderServlet", "BEGIN", "doGet", "GET", "null");
		// This is refused because the name lacks the a_logger_jvm_start_end form that the first
		// test reads its header from.
		assertThrows(IOException.class, () -> new InMemoryALogModel(log("actions.log", begin)));
		// an end that is not the open call's
		assertThrows(IOException.class, () -> new InMemoryALogModel(log("a_logger_jvm1_1_2.log", begin,
			line(1100, "t1", "CartServlet", "END", "doPost", "POST", "null"))));
	}

	private static String line(long time, String thread, String object, String beginEnd, String tag, String method, String sql) {
		// The fields in order are time, the fixed type HTTP, thread, object, BEGIN or END, tag,
		// the fixed path /shop, method, two fixed values, and the SQL or null.
		return time + "\tHTTP\t" + thread + "\t" + object + "\t" + beginEnd + "\t" + tag + "\t/shop\t" + method + "\t0.5\t11\t" + sql;
	}

	private File log(String name, String... lines) throws IOException {
		File file = new File(dir, name);
		// FileWriter uses the platform's default charset, and these lines are ASCII. The finally
		// closes the file even if a write fails.
		Writer out = new FileWriter(file);
		try {
			for (String line : lines) {
				out.write(line + "\n");
			}
		} finally {
			out.close();
		}
		return file;
	}
}
