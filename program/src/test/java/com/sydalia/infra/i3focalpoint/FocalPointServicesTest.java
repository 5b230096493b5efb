/*
 * Calls the focal point's services directly through HandlerRequests with a request whose root
 * names the operation. Only the log listing goes over a real listener, started on a temporary root
 * and stopped in finally.
 */
package com.sydalia.infra.i3focalpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's small services as its listener calls them: the GMT time, as seconds or as a
 * date, the listener ports of the installed root, and the root's log files (in-list-logs, asked of
 * its listener).
 */
class FocalPointServicesTest {

	/**
	 * The root element's name is the request kind, such as get-gmt-time-long.
	 */
	private static Element call(ServerClassInterface service, String root) throws Exception {
		return HandlerRequests.call(service, "test", new Document(new Element(root))).getRootElement();
	}

	@Test
	void tellsTheTimeInTheAskedForm() throws Exception {
		long seconds = Long.parseLong(call(new TimeServer(), "get-gmt-time-long").getText());
		// The answer must be within a minute of this machine's clock, in whole seconds.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
		Element date = call(new TimeServer(), "get-gmt-time");
		assertEquals("gmt-time", date.getName());
		// The date form must begin with a date and a time to the second; anything may follow.
		assertTrue(date.getText().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*"), date.getText());
	}

	@Test
	void listsTheListenerPorts() throws Exception {
		// Points the code at the installed root, whose IN listener port is 47011.
		InstalledRoot.use();
		Element answer = call(new GetListenerPorts(), "get-ports");
		assertEquals("47011", answer.getChild("listener-ports").getChild("ports").getChild("IN").getChildText("port"));
		assertEquals("0", answer.getChild("error").getChildText("code"));
	}

	@Test
	void listsThePlatformsLogFilesAndTheStatistics(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			Files.createDirectories(root.resolve("logs/sts/statistics"));
			// One-byte files: only the .log under logs and the file under statistics are expected
			// in the listing; the .zip and other.log are not.
			for (String file : new String[] {"logs/in.i3fp.log", "logs/in.i3fp.zip", "logs/other.log", "logs/sts/statistics/queue.txt"}) {
				Files.write(root.resolve(file), new byte[1]);
			}
			// The request body is empty; the service needs nothing but its id.
			InputStream in = new ClientRequestor(ListLogs.SERVICE_ID, "localhost", listener.port)
					.sendAndReceive(new ClientData(new ByteArrayInputStream(new byte[0]))).getReturnedInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads one byte at a time until the stream ends with -1.
			for (int read = in.read(); read >= 0; read = in.read()) {
				out.write(read);
			}
			assertEquals("+SUCCESS\n+ START\n+LOG 21221 : ./logs/in.i3fp.log\n+LOG 21221 : ./logs/sts/statistics/queue.txt\n", out.toString("UTF-8"));
		} finally {
			listener.stop();
		}
	}
}
