/*
 * Runs DataConversionEngine's command-line entry point on a temporary directory of archive files
 * and checks the XML it writes. Each test writes one ".dat" file of concatenated sample elements
 * and passes "-output", the output path and the directory. It then reads the result back and
 * counts "<sample" and "<invocation" occurrences by splitting the text. The cases are requests
 * nested into invocations through their contributors, samples that start on the line right after
 * the previous one ends, and requests whose contributors form a cycle. The @TempDir field gives
 * each test its own directory.
 */
package com.sydalia.javaperf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataConversionEngineTest {

	@TempDir
	File dir;

	@Test
	void convertsTheSamplesOfTheArchiveIntoNestedInvocations() throws Exception {
		// One URL request "/orders" whose contributor is OrdersBean of type EJBRem, and a request
		// for OrdersBean whose contributor is the JDBC name. Counts and totals are attributes, and
		// the sample is followed by a blank line.
		String sample = "<sample intervalsecs=\"60\"><jvmname>jvm1</jvmname><hostname>host1</hostname>"
			+ "<timestamp>12:00:00</timestamp><datestamp>2020-01-31</datestamp>"
			+ "<request response-count=\"4\" response-total=\"2.0\"><srname>/orders</srname><type>URL</type>"
			+ "<contributor response-count=\"2\" response-total=\"1.0\"><bean>OrdersBean</bean><name>OrdersBean</name><type>EJBRem</type></contributor></request>"
			+ "<request response-count=\"2\" response-total=\"1.0\"><srname>OrdersBean</srname><type>EJBRem</type>"
			+ "<contributor response-count=\"2\" response-total=\"0.5\"><name>jdbc/orders</name><type>JDBC</type></contributor></request>\n"
			+ "</sample>\n\n";
		File archives = new File(dir, "archives");
		archives.mkdirs();
		// Two samples in one file that differ only in their timestamp, so the output should hold
		// exactly two sample elements.
		Files.write(new File(archives, "a.dat").toPath(), (sample + sample.replace("12:00:00", "12:01:00")).getBytes(StandardCharsets.UTF_8));
		// A file without the .dat suffix in the same directory; the count of two samples at the
		// check below means it must add none.
		Files.write(new File(archives, "notes.txt").toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
		File output = new File(dir, "out.xml");

		DataConversionEngine.main(new String[] {"-output", output.getPath(), archives.getPath()});

		String xml = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// Splitting yields one more piece than there are occurrences, hence the minus one: two
		// "<sample" occurrences give three pieces.
		assertEquals(2, xml.split("<sample").length - 1, xml);
		assertTrue(xml.contains("timestamp=\"12:01:00\""), xml);
		int url = xml.indexOf("name=\"/orders\"");
		// Each search starts from the previous match, so the checks prove the order URL, EJB, JDBC
		// in the text. The input type EJBRem is expected as type="EJB" in the output, and the
		// closing quote keeps "EJBRem" from matching.
		int ejb = xml.indexOf("type=\"EJB\"", url);
		int jdbc = xml.indexOf("name=\"jdbc/orders\"", ejb);
		// url > 0 also fails when the name is missing, because indexOf then returns -1.
		assertTrue(url > 0 && ejb > url && jdbc > ejb, xml);
		// each sample: the URL, the EJB it calls and the JDBC call of that EJB
		assertEquals(6, xml.split("<invocation").length - 1, xml);
	}

	@Test
	void convertsEverySampleWhenOneStartsRightAfterTheOneBefore() throws Exception {
		// The sample ends with "</sample>\n" and has no blank line after it, so each copy starts
		// on the very next line.
		String sample = "<sample intervalsecs=\"60\"><jvmname>jvm1</jvmname><hostname>host1</hostname><timestamp>12:00:00</timestamp>"
			+ "<datestamp>2020-01-31</datestamp><request response-count=\"1\" response-total=\"1.0\"><srname>/orders</srname><type>URL</type></request>\n"
			+ "</sample>\n";
		File archives = new File(dir, "archives");
		archives.mkdirs();
		// Three copies back to back, with timestamps 12:00:00, 12:01:00 and 12:02:00.
		Files.write(new File(archives, "a.dat").toPath(), (sample + sample.replace("12:00:00", "12:01:00") + sample.replace("12:00:00", "12:02:00")).getBytes(StandardCharsets.UTF_8));
		File output = new File(dir, "out.xml");

		DataConversionEngine.main(new String[] {"-output", output.getPath(), archives.getPath()});

		String xml = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertEquals(3, xml.split("<sample").length - 1, xml);
		assertTrue(xml.contains("timestamp=\"12:01:00\""), xml);
	}

	@Test
	void convertsASampleWhoseRequestsCallEachOtherInACycle() throws Exception {
		// A format template: the first %s is the request's srname and the second is its single
		// Servlet-typed contributor.
		String request = "<request response-count=\"1\" response-total=\"2.0\"><srname>%s</srname><type>Servlet</type>"
			+ "<contributor response-count=\"1\" response-total=\"1.0\"><name>%s</name><type>Servlet</type></contributor></request>";
		// The requests chain /orders to A, A to B, B to C and C back to A, so following
		// contributors never reaches a request without one.
		String sample = "<sample intervalsecs=\"60\"><jvmname>jvm1</jvmname><hostname>host1</hostname><timestamp>12:00:00</timestamp>"
			+ "<datestamp>2020-01-31</datestamp>" + String.format(request, "/orders", "A") + String.format(request, "A", "B")
			+ String.format(request, "B", "C") + String.format(request, "C", "A") + "\n</sample>\n";
		File archives = new File(dir, "archives");
		archives.mkdirs();
		Files.write(new File(archives, "a.dat").toPath(), sample.getBytes(StandardCharsets.UTF_8));
		File output = new File(dir, "out.xml");

		DataConversionEngine.main(new String[] {"-output", output.getPath(), archives.getPath()});

		String xml = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// the path /orders, A, B, C ends where C calls A again
		assertEquals(6, xml.split("<invocation").length - 1, xml);
		// B and C are expected in the output, with C after B.
		assertTrue(xml.indexOf("name=\"C\"") > xml.indexOf("name=\"B\""), xml);
	}
}
