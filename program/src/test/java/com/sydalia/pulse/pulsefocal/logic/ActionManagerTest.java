package com.sydalia.pulse.pulsefocal.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.snmp.PulseSNMPTrapSender;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

	/** Node NODE's metric CPU Usage of instance 55, green, at a focal point whose settings give it the action on red. */
	private static void greenMetricWithActionOnRed(String nodeId, ActionDefinition action) throws Exception {
		new FocalController() {
			{
				initAvailabilityStatus();
			}
		};
		LogicController.actionManager = new ActionManager();
		LogicController.actionManager.init();
		Nodes.updateSample(sample(nodeId, "0", "10"));
		Elements settings = PulseFocalTestNodes.sample(nodeId, "20901", "CPU Usage", "0", "10");
		settings.isActionsChanged = true;
		action.m_alertStatus = String.valueOf(Metric.RED_ALERT);
		action.m_lastingPeriod = "0";
		settings.action.add(action);
		Nodes.updateMetric(settings);
	}

	private static Elements sample(String nodeId, String alert, String value) {
		Elements sample = PulseFocalTestNodes.sample(nodeId, "20901", "CPU Usage", alert, value);
		sample.instance_id = "55";
		return sample;
	}

	@Test
	void aSampleThatTurnsTheMetricRedMailsTheRecipientsOfItsMailAction() throws Exception {
		PulseFocalTestNodes.startLogger();
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		List<String> recipients = new java.util.Vector<String>();
		Thread thread = smtpServer(server, recipients);
		try {
			Util.pulseRunMail = true;
			Util.mailServer = "localhost";
			Util.mailPort = String.valueOf(server.getLocalPort());
			Util.mailFrom = "alerts@example.com";
			Util.mailSubject = "CPU Usage is critical";
			Util.contentType = "text/plain";
			ActionDefinition mail = new ActionDefinition();
			mail.m_actionType = Metric.MAIL_ACTION;
			mail.m_definitionText = "CPU of db1 is critical";
			mail.m_parameters = "dba@example.com";
			greenMetricWithActionOnRed("105", mail);
			assertEquals(0, recipients.size());

			Nodes.updateSample(sample("105", "2", "95"));
			for (int i = 0; i < 100 && recipients.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("[<dba@example.com>]", recipients.toString());
		} finally {
			Util.pulseRunMail = false;
			server.close();
			thread.join(5000);
		}
	}

	@Test
	void aSampleThatTurnsTheMetricRedSendsTheTrapOfItsSnmpAction() throws Exception {
		PulseFocalTestNodes.startLogger();
		PulseSnmpController.getPulseSnmpController(null);
		// as the focal point's start does: the environments of its instances (none without its database)
		InstanceAppCache.getInstance().updateInstanceAppCache();
		String run = PulseSnmpController.RUN_SNMP;
		String host = PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_HOST;
		Integer port = PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_PORT;
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			ActionDefinition snmp = new ActionDefinition();
			snmp.m_actionType = Metric.SNMP_ACTION;
			greenMetricWithActionOnRed("107", snmp);
			PulseSnmpController.RUN_SNMP = "YES";
			PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_HOST = "127.0.0.1";
			PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_PORT = receiver.getLocalPort();

			Nodes.updateSample(sample("107", "2", "95"));
			receiver.setSoTimeout(10000);
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			receiver.receive(packet);
			String trap = new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
			for (String field : new String[] { "CPU Usage", "db1", "Oracle", "host1", "95" })
				assertTrue(trap.contains(field), field);
		} finally {
			PulseSnmpController.RUN_SNMP = run;
			PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_HOST = host;
			PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_PORT = port;
			receiver.close();
		}
	}
}
