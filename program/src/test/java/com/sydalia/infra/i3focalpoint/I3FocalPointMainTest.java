package com.sydalia.infra.i3focalpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.communication.relay.RelayParameters;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's full start, by its main in a JVM of its own on a copy of the installed root:
 * on its first start it makes the communication's AES key with the key tool and a key for the
 * passwords, then starts its listener, the PMDB check, the controller, its sentry indication and
 * auto-discovery, writes the installation hash to the registry last, and serves the platform's
 * client side. Its auto-discovery answers a detector service on the main by asking the monitored
 * server's listener (this machine's, over loopback) to run the detector. Its relay selector opens
 * the control channel of each server that relays.
 */
class I3FocalPointMainTest {

	@TempDir
	static Path root;
	static RunningListener focalPoint;
	/** A server that relays (SERVER_RELAY), server 5 of the focal point's database. */
	static ServerSocket relay;

	@BeforeAll
	static void startTheFocalPoint() throws Exception {
		// Port 0 takes a free loopback port. Its number goes into server 5's row, so the relay
		// selector connects here.
		relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		focalPoint = new RunningListener(root, I3FocalPointMain.class, script -> script + "INSERT INTO IN_SERVERS VALUES(5,1,'relay-host','127.0.0.1',"
				+ relay.getLocalPort() + ",'T','T','F','T','T','F','F','F',NULL,'Unix','Linux','5.15','x86_64')\n");
		// The hash is written last in the start, so its file means the start is over; the wait
		// gives up after 900 × 100 ms, 90 s.
		Path hash = root.resolve("products/i3fp/registry/products/infrastructure/setup/installation-hash.xml");
		for (int tries = 0; !Files.exists(hash); tries++) {
			assertTrue(tries < 900, "the focal point did not finish its start");
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopTheFocalPoint() throws Exception {
		focalPoint.stop();
		relay.close();
	}

	/** The relay selector opens the control channel to each server that relays (GetRelayServers). */
	@Test
	void opensTheControlChannelOfTheRelayServer() throws Exception {
		// Without the timeout, accept would block forever if the selector never connects.
		relay.setSoTimeout(60000);
		try (Socket control = relay.accept()) {
			// The control channel opens by sending the HTTP sign and then the control sign;
			// readFully fails if the stream ends before both arrive.
			byte[] sign = (RelayParameters.HTTP_SIGN + RelayParameters.CONTROL_SIGN).getBytes(StandardCharsets.UTF_8);
			byte[] read = new byte[sign.length];
			new DataInputStream(control.getInputStream()).readFully(read);
			assertEquals(new String(sign, StandardCharsets.UTF_8), new String(read, StandardCharsets.UTF_8));
		}
	}

	@Test
	void makesItsKeysOnTheFirstStartAndServesTheClient() throws Exception {
		Element crypt = new SAXBuilder().build(root.resolve("infra/listener/etc/crypt/crypt.xml").toFile()).getRootElement().getChild("crypt");
		assertEquals("aes", crypt.getAttributeValue("type"));
		// A 32-byte key file is a 256-bit AES key.
		assertEquals(32, Files.size(root.resolve(crypt.getChild("aes").getChildText("key-file"))));
		assertTrue(Files.exists(root.resolve("products/i3fp/security/etc/first_start")));
		assertTrue(Files.exists(root.resolve("infra/sentry/agents/IN_FP.xml")));

		// The first entry of the passwords' settings is the key made on the first start, with a
		// 64-character text.
		Element key = (Element) new SAXBuilder().build(root.resolve("infra/passwords/settings.xml").toFile()).getRootElement().getChildren().get(0);
		assertTrue(key.getName().startsWith("_EncryptI3_"), key.getName());
		assertEquals(64, key.getText().length());

		Element request = new Element("root").setAttribute("name", "GUI");
		request.addContent(new Element("login-user-id").setText("1"));
		request.addContent(new Element("request").setAttribute("id", "7030"));
		ClientData answer = requestor("in-alerts-settings").sendAndReceive(new ClientData(new Document(request)));
		// The answer's rowset is expected to hold two rows.
		assertEquals(2, new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("rowset").getChildren("row").size());
	}

	@Test
	void detectsTheOracleInstancesRunningOnTheMonitoredServer() throws Exception {
		// The port in the name keeps it apart from other instances on this machine.
		String sid = "T" + focalPoint.port;
		// exec -a names the process ora_pmon_<sid>, the form the detector looks for. ORACLE_HOME
		// becomes the instance's homeDir.
		ProcessBuilder pmon = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_" + sid + " sleep 120");
		pmon.environment().put("ORACLE_HOME", root.toString());
		Process instance = pmon.start();
		try {
			// Gives the process time to start before the detector lists processes.
			Thread.sleep(500);
			Element found = detected("ad-detect-oracle", sid);
			assertEquals(root.toString(), found.getChildText("homeDir"));
			assertEquals("OR", found.getAttributeValue("technology"));
		} finally {
			instance.destroy();
		}
	}

	@Test
	void detectsTheWebLogicServersRunningOnTheMonitoredServer(@TempDir Path domain) throws Exception {
		String name = "wls" + focalPoint.port;
		Path home = Files.createDirectories(domain.resolve("wlserver/server"));
		Files.write(domain.resolve("wlserver/.product.properties"), "WLS_PRODUCT_VERSION=10.3.6.0\n".getBytes());
		// The words after the script become the shell's $0 and arguments, so the process line
		// shows a WebLogic server. The trailing ":" keeps the shell alive instead of letting it
		// exec sleep.
		Process server = new ProcessBuilder("sh", "-c", "sleep 120; :", "java", "-Dweblogic.Name=" + name, "-Dweblogic.home=" + home,
				"weblogic.Server").directory(domain.toFile()).start();
		try {
			Thread.sleep(500);
			Element found = detected("ad-detect-weblogic", name);
			assertEquals("WW", found.getAttributeValue("technology"));
			assertEquals("10.3.6.0", found.getChildText("version"));
			// toRealPath resolves links in the temp path, as the detector's reported path does.
			assertEquals(domain.toRealPath().resolve("config/config.xml").toString(), found.getChildText("configFile"));
		} finally {
			server.destroy();
		}
	}

	/** The instance of that name that the detector service finds on this machine's server (id 3, localhost). */
	private static Element detected(String service, String instanceName) throws Exception {
		// The request names the server, one key and value per line.
		ClientData answer = requestor(service).sendAndReceive(new ClientData(new ByteArrayInputStream("server-name localhost\nserver-id 3\n".getBytes())));
		Element server = new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("servers").getChild("server");
		assertEquals("localhost", server.getAttributeValue("name"));
		for (Object child : server.getChild("instances").getChildren("instance")) {
			if (instanceName.equals(((Element) child).getChildText("instanceName")))
				return (Element) child;
		}
		throw new AssertionError(instanceName + " was not detected");
	}

	@Test
	void answersADetectorRequestForAServerThatIsNotKnownWithoutOutput() {
		CommunicationException e = assertThrows(CommunicationException.class,
				() -> requestor("ad-detect-oracle").sendAndReceive(new ClientData(new ByteArrayInputStream("server-name no-such-host\n".getBytes()))));
		// The unknown server gets no output at all; the message is expected three causes deep.
		assertTrue(String.valueOf(e.getCause().getCause().getCause()).contains("no output was written by server class"), String.valueOf(e.getCause()));
	}

	private static ClientRequestor requestor(String service) throws Exception {
		// The crypt folder is the one the focal point wrote its AES key to, so both sides use the
		// same key.
		ClientRequestor requestor = new ClientRequestor(service, "localhost", focalPoint.port);
		requestor.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
		return requestor;
	}
}
