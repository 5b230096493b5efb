package com.sydalia.pulse.pulsefocal.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionManagerTest {

	/** An SMTP server on this machine that takes every message and keeps the recipients. */
	private static Thread smtpServer(final ServerSocket server, final List<String> recipients) {
		Thread thread = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket client = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
						PrintWriter out = new PrintWriter(client.getOutputStream(), true);
						out.print("220 test\r\n");
						out.flush();
						boolean data = false;
						for (String line; (line = in.readLine()) != null; ) {
							String reply = data ? (line.equals(".") ? "250 ok" : null)
									: line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
							data = data ? !line.equals(".") : line.startsWith("DATA");
							if (line.startsWith("RCPT TO:"))
								recipients.add(line.substring(8));
							if (reply != null) {
								out.print(reply + "\r\n");
								out.flush();
							}
						}
						client.close();
					}
				} catch (Exception e) {
					// the server socket was closed
				}
			}
		};
		thread.start();
		return thread;
	}

	@Test
	void sendsTheMailToEachRecipientOfTheList() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		List<String> recipients = new ArrayList<String>();
		Thread thread = smtpServer(server, recipients);
		try {
			String error = ActionManager.PulseMail("alerts@example.com", "dba@example.com;;ops@example.com", "CPU Usage",
					"CPU of db1 is critical", "127.0.0.1", String.valueOf(server.getLocalPort()));
			assertEquals("", error);
			assertEquals("[<dba@example.com>, <ops@example.com>]", recipients.toString());
		} finally {
			server.close();
			thread.join(5000);
		}
	}

	@Test
	void tellsWhyTheMailWasNotSent() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = closed.getLocalPort();
		closed.close();
		String error = ActionManager.PulseMail("alerts@example.com", "dba@example.com", "CPU Usage", "text", "127.0.0.1",
				String.valueOf(port));
		assertTrue(error.startsWith("Could not connect to SMTP host: 127.0.0.1"), error);
	}
}
