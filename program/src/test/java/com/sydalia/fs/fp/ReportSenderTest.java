/*
 * Copies the installed root, starts a minimal SMTP responder on a free loopback port, points the
 * copy's mail settings at it, appends mail-list rows to the copy's database script, then runs
 * ReportSender's main in a child JVM working in that root. The responder thread records every line
 * the client sends in a synchronized list. The test reads that list only after the child has
 * exited and the thread has been joined. Recipients are taken from the RCPT TO lines, and headers
 * are matched as whole lines.
 */
package com.sydalia.fs.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ReportSender's main, from a copy of the installed root whose mail settings name an SMTP server
 * on this machine: it mails the report file to the addresses listed for context 26 and report
 * 100055, directly and through an address group.
 */
class ReportSenderTest {

	@TempDir
	Path root;

	@Test
	void mailsTheReportToTheListedAddressesAndTheirGroups() throws Exception {
		InstalledRoot.copy(root);
		// Port 0 takes any free port, bound to loopback only; its number is written into the mail
		// settings below.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		// Replies 250 to every command except DATA (354) and QUIT (221). Between DATA and the lone
		// "." line the message body gets no reply, and the "." itself gets 250. The loop ends when
		// the client closes; any socket error, including the one raised when the server closes
		// before a connection came, just ends the thread.
		Thread smtp = new Thread(() -> {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				out.print("220 test\r\n");
				out.flush();
				boolean data = false;
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
					String reply = data ? (line.equals(".") ? "250 ok" : null)
							: line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
					// Computed after the reply, so the DATA line is answered as a command and the
					// "." line as the end of the body.
					data = data ? !line.equals(".") : line.startsWith("DATA");
					if (reply != null) {
						out.print(reply + "\r\n");
						out.flush();
					}
				}
			} catch (Exception closed) {
			}
		});
		smtp.start();
		try {
			Path settings = root.resolve("products/i3fp/registry/products/foresight/focalpoint.xml");
			Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
					.replace("<mailServer>localhost<", "<mailServer>127.0.0.1<")
					.replace("<port>25<", "<port>" + server.getLocalPort() + "<").getBytes(StandardCharsets.UTF_8));
			// Only the first two addresses are on the list for context 26 and report 100055, one
			// directly and one through group 5. The third is listed for report 100056 only, so it
			// must not appear among the recipients.
			Files.write(root.resolve("products/dbms/db/i3.script"), String.join("\n",
					"INSERT INTO PS_FSMA_MAIL_ADDRESS VALUES(1,'ops@example.com','Ops')",
					"INSERT INTO PS_FSMA_MAIL_ADDRESS VALUES(2,'dba team@example.com','DBA')",
					"INSERT INTO PS_FSMA_MAIL_ADDRESS VALUES(3,'nobody@example.com','Nobody')",
					"INSERT INTO PS_FSMG_MAIL_ADDRESS_GROUP VALUES(5,2,'DBAs')",
					"INSERT INTO PS_FSML_MAIL_LIST VALUES(1,NULL,NULL,26,100055)",
					"INSERT INTO PS_FSML_MAIL_LIST VALUES(NULL,5,NULL,26,100055)",
					"INSERT INTO PS_FSML_MAIL_LIST VALUES(3,NULL,NULL,26,100056)",
					"INSERT INTO PS_FSMP_MAIL_REPORT_PROPERTIES VALUES(26,100055,'T')", "").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
			// The file name joins the context and report ids, 26_100055.
			Path report = Files.createDirectories(root.resolve("distribution/foresight/xls")).resolve("26_100055.xls");
			Files.write(report, "report".getBytes(StandardCharsets.UTF_8));

			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), ReportSender.class.getName()).directory(root.toFile()).inheritIO().start();
			assertEquals(0, process.waitFor());
			// Waits at most ten seconds for the responder to see the client close the connection.
			smtp.join(10000);
		} finally {
			// Closing in finally also wakes an accept that never received a connection, so the
			// responder thread can end.
			server.close();
		}
		List<String> recipients = new ArrayList<String>();
		for (String line : lines)
			if (line.startsWith("RCPT TO:"))
				recipients.add(line.substring(8));
		Collections.sort(recipients);
		// Sorted so the order of the RCPT commands does not matter; the address that holds a space
		// is expected with an underscore in its place.
		assertEquals("[<dba_team@example.com>, <ops@example.com>]", recipients.toString(), "spaces become underscores");
		assertTrue(lines.contains("Subject: Performance report"), lines.toString());
		assertTrue(lines.contains("Content-Disposition: attachment; filename=\"No Report Name.xls\""), lines.toString());
	}
}
