package com.sydalia.pulse.pulsefocal.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.i3focalpoint.InfraGeneralHandler;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.Requestor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
	void theMailActionsMainSendsItsTestMailAsItsSettingsFileSays(@TempDir Path folder) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		List<String> recipients = new ArrayList<String>();
		Thread thread = smtpServer(server, recipients);
		try {
			Files.write(folder.resolve("mailParams.xml"), ("<mail><from>alerts@example.com</from><host>127.0.0.1</host><port>" + server.getLocalPort()
					+ "</port><to>dba@example.com</to></mail>").getBytes());
			Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					MailAction.class.getName()).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("out").toFile()).start();
			assertEquals(0, main.waitFor());
			assertEquals("[<dba@example.com>]", recipients.toString());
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

	/** The next trap that reaches the receiver, as ISO-8859-1 text. */
	static String trap(DatagramSocket receiver) throws Exception {
		receiver.setSoTimeout(10000);
		DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
		receiver.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
	}

	@Test
	void theMainsSendtrapSendsATestTrapToTheHostAndPortItReads(@TempDir Path folder) throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					ActionManager.class.getName(), "sendtrap").redirectErrorStream(true).redirectOutput(folder.resolve("out").toFile()).start();
			main.getOutputStream().write(("host 127.0.0.1\nport " + receiver.getLocalPort() + "\ncommunity private\nversion 2\n").getBytes("UTF-8"));
			main.getOutputStream().close();
			String trap = trap(receiver);
			assertEquals(0, main.waitFor());
			// SEQUENCE { version 1 (v2c), community "private", SNMPv2-Trap-PDU (tag A7) ... "test i3 trap" }
			assertTrue(trap.startsWith("0") && trap.contains("\u0002\u0001\u0001\u0004\u0007private\u00a7"), trap);
			assertTrue(trap.endsWith("test i3 trap"), trap);
		} finally {
			receiver.close();
		}
	}

	@Test
	void theTestTrapOfVersion1IsAnSnmpV1Trap() throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			ActionManager.PulseTrap("127.0.0.1", String.valueOf(receiver.getLocalPort()), "public", "1");
			assertTrue(trap(receiver).contains("\u0002\u0001\u0000\u0004\u0006public\u00a4"));
		} finally {
			receiver.close();
		}
	}

	/** Sends the requests to the alerts focal point's pu-focal on the port, as an InformPoint does; returns its answer. */
	private static String point(Path root, int port, String requests) throws Exception {
		ClientRequestor requestor = new ClientRequestor("pu-focal", "localhost", port);
		requestor.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
		requestor.setTimeout(30000);
		InputStream in = requestor.sendAndReceive(new ClientData(new ByteArrayInputStream(("<root name=\"POINT\">" + requests + "</root>")
				.getBytes(StandardCharsets.UTF_8)))).getReturnedInputStream();
		StringBuilder answer = new StringBuilder();
		for (int c; (c = in.read()) >= 0;)
			answer.append((char) c);
		return answer.toString();
	}

	/**
	 * As a new user: the focal point's full start and the alerts focal point run on a copy of the
	 * installed root whose alerts mail settings name an SMTP server on this machine; node 7 (instance
	 * shop-jvm) starts with the seed's mail action of its JVM availability; the metric-settings
	 * command line stores a mail action on it, which the main forwards (request 115); a green sample
	 * and two red ones follow, and the second red one sends the stored mail.
	 */
	@Test
	void aSampleThatTurnsTheMetricRedSendsTheMailStoredForIt(@TempDir Path root) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		List<String> recipients = new java.util.Vector<String>();
		Thread thread = smtpServer(server, recipients);
		RunningListener main = new RunningListener(root, I3FocalPointMain.class);
		Process focal = null;
		try {
			Path alerts = root.resolve("products/i3fp/registry/products/alerts");
			Files.write(alerts.resolve("mail.xml"), ("<mail><mail-server>localhost</mail-server><port>" + server.getLocalPort() + "</port></mail>")
					.getBytes(StandardCharsets.UTF_8));
			Files.write(alerts.resolve("pulsefocal.xml"), "<pulsefocal><mail><run-mail>YES</run-mail><from>alerts@example.com</from></mail></pulsefocal>"
					.getBytes(StandardCharsets.UTF_8));
			focal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp", System.getProperty("java.class.path"),
					FocalController.class.getName()).directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("focal.out").toFile()).start();
			Path portFile = root.resolve("infra/listener/etc/port_PF.xml");
			for (int tries = 0; tries < 600 && !(Files.exists(portFile) && new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).contains("</port>")); tries++)
				Thread.sleep(100);
			Matcher port = Pattern.compile("<port>(\\d+)</port>").matcher(new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8));
			assertTrue(port.find());
			int focalPort = Integer.parseInt(port.group(1));

			assertTrue(point(root, focalPort, "<request id=\"21\" node_id=\"7\" instance_id=\"2\" instance_name=\"shop-jvm\" server_machine_name=\"app-host\""
					+ " technology_id=\"6\" point_installation_id=\"1\"/>").contains("<indicator id=\"201\""));
			Requestor cli = new Requestor(InfraGeneralHandler.SERVICE_ID, "localhost", main.port);
			cli.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
			Element parameters = new Element("parameters");
			String[] values = { "metric-settings-action", "configure-actions", "filter-instances-by-environment", "Test", "metric-set", "Availability",
					"action-type", "mail", "action-alert-level", "critical", "action-alert-reoccurrence", "2", "action-email-address", "dba@example.com",
					"action-email-content", "JVM is down" };
			for (int i = 0; i < values.length; i += 2)
				parameters.addContent(new Element(values[i]).setText(values[i + 1]));
			cli.addRequest("pf-alerts-settings", new Element("request").addContent(new Element("login-user-id").setText("1")).addContent(parameters));
			cli.sendRequests();
			for (String alert : new String[] { "0", "2", "2" }) {
				String time = String.valueOf(System.currentTimeMillis());
				assertTrue(point(root, focalPort, "<request id=\"22\" is_urgent=\"Y\" node_id=\"7\" instance_id=\"2\" indicator_id=\"201\" sample_reason=\"REG\""
						+ " value=\"" + alert + "\" alert=\"" + alert + "\" is_list=\"N\" total_items=\"0\" is_parent=\"N\" sample_range_start_time=\"" + time
						+ "\" sample_range_end_time=\"" + time + "\" actual_sample_time=\"" + time + "\" point_installation_id=\"1\"/>").contains("desc=\"OK\""));
				Thread.sleep(1000);
			}
			for (int i = 0; i < 100 && recipients.isEmpty(); i++)
				Thread.sleep(100);
			assertEquals("[<dba@example.com>]", recipients.toString());
		} finally {
			if (focal != null) {
				focal.destroy();
				focal.waitFor();
			}
			main.stop();
			server.close();
			thread.join(5000);
		}
	}
}
