/*
 * Reruns report 3 through the fs-gui service on a listener kept running for the class. The rerun
 * fails with code 28008 and writes no PDF until the TableReport design is compiled in a child JVM;
 * after that it answers "0". The PDF's page streams are then inflated and searched for the period,
 * the row order and the values as PDF literal strings.
 */
package com.sydalia.fs.view.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.fs.repgen.jasper.CompileUtil;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.InflaterInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A predefined report run as the focal services GUI reruns it (fs-gui, SetReportParams without
 * items): its parameters from the database, its Velocity template's query through its reporter,
 * then its Jasper design, compiled by CompileUtil, filled and written as PDF.
 */
class ReportRunTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static String rerun(String reportId) throws Exception {
		// The env_id and apptier attributes are sent as they stand; report_id and lang go in the
		// params element.
		Element request = new Element("request").setAttribute("id", "1").setAttribute("name", "SetReportParams")
				.setAttribute("env_id", "1").setAttribute("apptier", "-88");
		request.addContent(new Element("params").addContent(new Element("report_id").setText(reportId))
				.addContent(new Element("lang").setText("en")));
		// The login user id sits beside the request under the root element, not inside it.
		Element root = new Element("root").addContent(new Element("login-user-id").setText("3")).addContent(request);
		ClientData answer = new ClientRequestor("fs-gui", "localhost", listener.port).sendAndReceive(new ClientData(new Document(root)));
		// The rerun's result is taken from the answer's error code text, "0" on success.
		return answer.getReturnedXml().getRootElement().getChild("error").getChildText("code");
	}

	private static int compileDesign(String design) throws Exception {
		String folder = "products/foresight/etc/reports/jasper_design/";
		// CompileUtil reads and writes in the same jasper_design folder, relative to the
		// listener's root. Its exit code is returned, and its output is shown through inheritIO.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-DinputPath=" + folder,
				"-DoutputPath=" + folder, CompileUtil.class.getName(), design).directory(listener.root.toFile()).inheritIO().start().waitFor();
	}

	/** The text of the PDF's page streams. */
	private static String pageText(Path pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and getBytes
		// gives the same bytes back.
		String raw = new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1);
		StringBuilder text = new StringBuilder();
		for (int at = raw.indexOf("stream"); at >= 0; at = raw.indexOf("stream", at + 1)) {
			// A stream's data begins after the line break that follows the keyword.
			int start = raw.indexOf('\n', at) + 1, end = raw.indexOf("endstream", start);
			if (end < 0)
				break;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The empty catch passes over a span that is not deflate data; only what was inflated
			// before the failure is kept.
			try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(raw.substring(start, end).getBytes(StandardCharsets.ISO_8859_1)))) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			} catch (Exception notDeflated) {
			}
			text.append(out.toString("ISO-8859-1"));
			at = end;
		}
		return text.toString();
	}

	@Test
	void runsTheReportToAPdfOnceItsDesignIsCompiled() throws Exception {
		Path pdf = listener.root.resolve("distribution/foresight/pdf/1_3.pdf");
		// Before compiling, the rerun answers 28008 and leaves no PDF.
		assertEquals("28008", rerun("3"), "no compiled design yet");
		assertFalse(Files.exists(pdf));

		// An unknown design name makes CompileUtil exit with 1.
		assertEquals(1, compileDesign("NoSuchDesign"));
		assertEquals(0, compileDesign("TableReport"));
		assertEquals("0", rerun("3"));
		String text = pageText(pdf);
		assertTrue(text.contains("(From 2020-01-01 00:00:00.0 to 2020-01-02 23:59:59.0)"), text);
		// The instance names must appear in the order N/A, db1, web1 in the page text.
		assertTrue(text.indexOf("(N/A)") < text.indexOf("(db1)") && text.indexOf("(db1)") < text.indexOf("(web1)"), text);
		assertTrue(text.contains("(90.00)") && text.contains("(62.25)"), text);
	}
}
