package com.sydalia.infra.thin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.ThinKeysCommand;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.client.ThinProducer;
import com.sydalia.infra.thin.core.client.script.ThinScript;
import com.sydalia.infra.thin.core.data.ThinTablesManager;
import com.sydalia.infra.thin.requests.RequestThinStatus;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.thin.InterfaceThinProducer;
import com.sydalia.shared.util.thin.InterfaceThinScheduledSender;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thin server as the focal point's full start runs it (its main in a JVM of its own) when the
 * local server is an SSL server and a consumer: the SSL listener takes a thin client's packages,
 * and the consumer thread pulls them back through the listener's in-thin-consume and runs the
 * consumer of their type, here the test consumer, which prints each package to the out log. The
 * key stores are made the way ThinKeysCommand makes them, with the JDK's keytool. The program's own
 * thin client sends from the installation folder that they are made in: its producer, its scheduled
 * sender and the deploy script's connection test.
 */
// by name: the scheduled sender's test runs last, as its sender then sends every slice and fills the queue
@TestMethodOrder(MethodOrderer.MethodName.class)
class ThinSslConsumeTest {

	/**
	 * Both folders are static so that all tests share one focal point: root is its installed root
	 * and client the thin client's installation.
	 */
	@TempDir
	static Path root;
	@TempDir
	static Path client;
	static RunningListener focalPoint;
	static int sslPort;

	@BeforeAll
	static void startTheSslServer() throws Exception {
		// The port is taken before the start, because the seed script must name it.
		sslPort = InstalledRoot.freePort();
		// The replacement must match the server row's text exactly. If it does not, the script is
		// left as it was, no SSL listener starts, and the wait below fails after its time-out.
		focalPoint = new RunningListener(root, I3FocalPointMain.class, script -> {
			makeKeys();
			// this machine's server (3) is the SSL server on its port and consumes from it
			return script.replace("'T','F','F','F','.','Unix','Linux','5.15','x86_64')", "'T','F','T','T','.','Unix','Linux','5.15','x86_64',NULL," + sslPort + ")")
					+ "INSERT INTO IN_INSTANCES VALUES(19,19,1,'remote-jvm','JE',3,'Remote','T',NULL,NULL,NULL,'F','T',20,'','','','')\n"
					+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(19,3,'F')\n";
		});
		// Polls every 100 ms for up to 1200 tries, which is 120 s, until the SSL listener reports
		// itself initialized.
		for (int tries = 0; !"true".equals(status().getChildText("initialized")); tries++) {
			assertTrue(tries < 1200, "the SSL listener did not start");
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		focalPoint.stop();
	}

	/**
	 * The server's key pair (CN=localhost) is trusted by the client through listener.ks. The
	 * client's key pair (CN=client-dummy-host) is trusted by the server through server_clients.ks.
	 * Every store and key shares ThinKeysCommand.SERVER_PASSWORD.
	 */
	private static void makeKeys() {
		try {
			String server = root.resolve("infra/thin").toString(), password = ThinKeysCommand.SERVER_PASSWORD, etc = client + "/etc";
			Files.createDirectories(root.resolve("infra/thin"));
			Files.createDirectories(client.resolve("etc"));
			keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", server + "/server_listener.ks", "-storepass", password);
			keytool("-exportcert", "-alias", "server", "-file", client + "/server.cer", "-keystore", server + "/server_listener.ks", "-storepass", password);
			keytool("-importcert", "-noprompt", "-alias", "server", "-file", client + "/server.cer", "-keystore", etc + "/listener.ks", "-storepass", password);
			keytool("-genkeypair", "-alias", "alias", "-keyalg", "RSA", "-dname", "CN=client-dummy-host", "-keystore", etc + "/client.ks", "-storepass", password);
			keytool("-exportcert", "-alias", "alias", "-file", client + "/client.cer", "-keystore", etc + "/client.ks", "-storepass", password);
			keytool("-importcert", "-noprompt", "-alias", "client", "-file", client + "/client.cer", "-keystore", server + "/server_clients.ks", "-storepass", password);
			Files.write(root.resolve("infra/thin/server_created.ind"), new byte[0]);
			// the rest of the thin installation that the program's own client reads from its folder
			ThinEncrypt encrypt = new ThinEncrypt(etc + "/key.aes");
			// store.aes holds the store password encrypted with the key just generated in key.aes,
			// so both belong together.
			encrypt.generateKey();
			Files.write(client.resolve("etc/store.aes"), encrypt.encrypt(password).getBytes(StandardCharsets.UTF_8));
			Files.write(client.resolve("etc/ssl_host.txt"), "localhost".getBytes(StandardCharsets.UTF_8));
			Files.write(client.resolve("etc/ssl_port.txt"), String.valueOf(sslPort).getBytes(StandardCharsets.UTF_8));
			// as the deploy script leaves it, with the var folder of the installed instance; its packages come from this server
			Files.createDirectories(client.resolve(ThinConsts.getVarFolder("remote-jvm", "je")));
			System.setProperty(ThinProducer.PROPERTY_HOST, "localhost");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The command is keytool's path, the arguments, then four fixed options, so its length is the
	 * argument count plus 5; 9 arguments give 14 entries. JKS is named because sendOverSsl loads
	 * the stores as JKS, and the key password is the store password.
	 */
	private static void keytool(String... arguments) throws Exception {
		String[] command = new String[arguments.length + 5];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		System.arraycopy(new String[] {"-storetype", "JKS", "-keypass", ThinKeysCommand.SERVER_PASSWORD}, 0, command, arguments.length + 1, 4);
		Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
		// stdin is closed so that keytool cannot wait for input; the imports also pass -noprompt.
		keytool.getOutputStream().close();
		assertEquals(0, keytool.waitFor());
	}

	private static Element status() throws Exception {
		ClientRequestor requestor = new ClientRequestor(RequestThinStatus.SERVICE_ID, "localhost", focalPoint.port);
		// Requests to the focal point's listener use its crypt folder under the installed root.
		requestor.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
		return requestor.sendAndReceive(new ClientData(new Document(new Element("dummy")))).getReturnedXml().getRootElement();
	}

	/** Sends the bytes to the SSL listener as the thin client with its key stores does; returns the answer. */
	private static String sendOverSsl(byte[] request) throws Exception {
		return sendOverSsl(request, true);
	}

	/** The same, with or without the client's own key. */
	private static String sendOverSsl(byte[] request, boolean withTheClientsKey) throws Exception {
		// The one password opens both stores and the client's key.
		char[] password = ThinKeysCommand.SERVER_PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(new FileInputStream(client + "/etc/client.ks"), password);
		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(new FileInputStream(client + "/etc/listener.ks"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		// Without key managers the client offers no certificate, which is how the refusal test
		// gets a client the server does not hold.
		context.init(withTheClientsKey ? keyManagers.getKeyManagers() : null, trustManagers.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", sslPort)) {
			socket.getOutputStream().write(request);
			socket.getOutputStream().flush();
			// Reads until the server closes the connection. An empty string means it closed
			// without an answer.
			return new EnhancedInputStream(socket.getInputStream()).loadToString();
		}
	}

	/** A new-format package of the test type: a table of the scheduled sender's, with the headers that the thin producer sets. */
	private static byte[] testPackage(String server, String data) throws Exception {
		ThinTablesManager tables = new ThinTablesManager();
		tables.addTable("PW_TEST_IN_STS_S", "TEST_TIMESTAMP", "TEST_NAME").addRow("1797139765275", data);
		InterfaceThinDataElement element = tables.getData();
		InterfaceThinDataElement headers = element.addChild("headers");
		headers.setProperty("folder", "/opt/thin");
		// The server header is checked by the thin server; local'host is used below to have a
		// package refused.
		headers.setProperty("server", server);
		headers.setProperty("instance", "remote-jvm");
		headers.setProperty("unique-id", "u19");
		headers.setProperty("type", "data-test-new");
		headers.setProperty("technology", "JE");
		headers.setProperty("type-version", "1.0");
		return element.getRawAsString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void theConsumerThreadPullsThePackagesThatTheSslListenerTookAndRunsTheirConsumer() throws Exception {
		for (String data : new String[] {"first-interval", "second-interval"}) {
			// Each package is answered by itself, with error code 0 and instance id 19, the id of
			// remote-jvm.
			InterfaceThinDataElement answer = new JacksonUtil().readNodeAsElement(sendOverSsl(testPackage("localhost", data)));
			assertEquals(Integer.valueOf(0), answer.getPropertyAsInt("error-code", true), answer.getRawAsString());
			assertEquals(Integer.valueOf(19), answer.getPropertyAsInt("instance-id", true));
		}
		// the second package of the instance waits until the first one is reported handled
		waitForTheConsumer("second-interval");
		String printed = new String(Files.readAllBytes(root.resolve("logs/infra.i3fp.out")), StandardCharsets.UTF_8);
		// The consumer handled the two packages of the instance in the order they were sent.
		assertTrue(printed.indexOf("first-interval") < printed.indexOf("second-interval"), printed);
		assertTrue(printed.contains("got data for instance 19:remote-jvm on localhost"), printed);
		assertTrue(printed.contains("table PW_TEST_IN_STS_S\ncolumns: [TEST_TIMESTAMP, TEST_NAME]\nrow: [1797139765275, first-interval]"), printed);

		// a header that the thin server refuses: an answer with the error, and nothing queued
		InterfaceThinDataElement refused = new JacksonUtil().readNodeAsElement(sendOverSsl(testPackage("local'host", "refused-interval")));
		assertTrue(refused.getProperty("error-message", true).contains("invalid value for header server"), refused.getRawAsString());
		// The refused package was not queued, and the two earlier ones were already consumed, so
		// the queue is empty.
		assertEquals("0", status().getChildText("data-queue-size"));
	}

	@Test
	void closesAnOldFormatPackageWhoseHeaderIsAboveTheSizeLimitWithoutAnAnswer() throws Exception {
		// one package: the version, then a header size one above the shipped header-size-limit
		assertEquals("", sendOverSsl("0000000001A0000065537".getBytes(StandardCharsets.UTF_8)));
		// No answer reaches the client, so the refusal is seen only in the audit that the status
		// keeps in memory: 65537 is 65536 + 1.
		assertTrue(status().getChildText("audit-in-memory").contains("size 65537 over limit 65536"));
	}

	@Test
	void refusesAClientWithoutAKeyThatItsClientsStoreHolds() {
		// The handshake failure may come wrapped, so the cause chain is searched for an
		// IOException.
		Throwable refused = assertThrows(Exception.class, () -> sendOverSsl(testPackage("localhost", "unsigned-interval"), false));
		while (refused != null && !(refused instanceof IOException))
			refused = refused.getCause();
		assertNotNull(refused, "the handshake was not refused");
	}

	@Test
	void theOldFormatPackagesOfAConnectionReachTheGeneralQueueThroughTheirConsumer() throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Two packages on one connection. Each is an 'A', then the header's length and bytes, then
		// an empty body.
		ThinStreamer.writeAmount(request, 2);
		// Two slices 30 s apart: 1797139770000 - 1797139740000 = 30000 ms.
		for (long slice : new long[] {1797139740000L, 1797139770000L}) {
			Parameters header = new Parameters();
			header.setParameter("type", "data-test");
			header.setParameter("id", 19);
			header.setParameter("instance", "remote-jvm");
			header.setParameter("server", "localhost");
			header.setParameter("folder", "/opt/thin");
			header.setParameter("unique-id", "u19");
			header.setParameter("type-version", "1.0");
			header.setParameter("slice-time", slice);
			byte[] bytes = EnhancedString.getBytes(header.toStringWithSeparator(false));
			request.write('A');
			ThinStreamer.writeAmountAndBuffer(request, bytes, bytes.length);
			ThinStreamer.writeAmountAndBuffer(request, new byte[0], 0);
		}
		// only the last package of the connection is answered
		String answer = sendOverSsl(request.toByteArray());
		// The answer's first 10 characters come before its parameters, so they are cut off before
		// parsing.
		assertEquals("0", Parameters.fromStringWithSeparator(answer.substring(10)).getParameterValue("error-code", true), answer);

		// the test consumer sends its rows of the instance to the listener's general queue
		StringBuilder units = new StringBuilder();
		// Pulls the general queue every 200 ms, for up to 300 tries (60 s), until the rows of both
		// slices have been seen. Each pull's answer is appended, so rows from earlier pulls still
		// count.
		for (int tries = 0; units.indexOf("1797139770000") < 0 || units.indexOf("1797139740000") < 0; tries++) {
			assertTrue(tries < 300, "the consumer did not send the rows of both packages: " + units);
			Requestor pull = new Requestor("in-nrt-simple", "localhost", focalPoint.port);
			pull.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
			Element parameters = new Element("root").addContent(new Element("queue-type").setText("general"))
					.addContent(new Element("unique-ids")).addContent(new Element("compress-data").setText("false"));
			pull.addRequest("pull", parameters);
			pull.sendRequests();
			units.append(new EnhancedInputStream(pull.getResponseStream()).loadToString());
			Thread.sleep(200);
		}
		// The unit's header names entity 19 and the package's table.
		assertTrue(units.indexOf("UNIT$LF$\n19$LF$\nPW_TEST_IN_STS_S$LF$") >= 0, units.toString());
	}

	/** Waits until the consumer printed the text to the focal point's out log. */
	private static void waitForTheConsumer(String printed) throws Exception {
		Path out = root.resolve("logs/infra.i3fp.out");
		// Checks the log every 100 ms for up to 600 tries, which is 60 s.
		for (int tries = 0; !new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(printed); tries++) {
			assertTrue(tries < 600, "the consumer did not print " + printed);
			Thread.sleep(100);
		}
	}

	@Test
	void theProgramsThinProducerSendsItsTablesOverTlsToTheConsumer() throws Exception {
		// The producer reads its stores, key and SSL host and port from the client folder written
		// by makeKeys.
		InterfaceThinProducer producer = FactoryThin.getProducer("JE", client.toString(), "remote-jvm");
		InterfaceThinTablesManager tables = producer.createTableManager();
		tables.addTable("PW_TEST_IN_STS_S", "TEST_TIMESTAMP", "TEST_NAME").addRow("1797139765275", "produced-interval");
		producer.sendData("data-test-new", "1.0", tables.getData());
		// The instance id 19 comes back from the server's answer to the send.
		assertEquals(Integer.valueOf(19), producer.getInstanceId());
		waitForTheConsumer("row: [1797139765275, produced-interval]");

		// a send without a request type is logged by the producer and sends nothing
		producer.sendData(null, "1.0", producer.createTableManager().getData());
		// The var folder name already ends in a separator, so the log's name is appended to it
		// directly.
		assertTrue(new String(Files.readAllBytes(client.resolve(ThinConsts.getVarFolder("remote-jvm", "je") + "infra.log")), StandardCharsets.UTF_8).contains("request type is null"));
	}

	@Test
	void theScheduledSenderSendsTheRowsOfItsTablesAtTheNextSlice() throws Exception {
		InterfaceThinScheduledSender sender = FactoryThin.getScheduledSender("JE", client.toString(), "remote-jvm", 0, "data-test-new", "1.0");
		sender.addTable("PW_TEST_IN_STS_S", "TEST_TIMESTAMP", "TEST_NAME");
		sender.addRow("PW_TEST_IN_STS_S", "1797139765275", "scheduled-interval");
		// a row of a table that was not added is refused
		assertThrows(InfraException.class, () -> sender.addRow("PW_TEST_IN_NOT_ADDED", "1797139765275", "refused-row"));
		waitForTheConsumer("row: [1797139765275, scheduled-interval]");
	}

	@Test
	void theDeployScriptsConnectionActionShakesHandsWithTheSslListener() throws Exception {
		// ThinScript runs in a JVM of its own, in the client folder.
		String output = InstalledRoot.run(client, ThinScript.class, "-action", "connection");
		assertTrue(output.contains("connection to the framework succeeded"), output);
		// an installation whose SSL port names a port that nothing listens on fails the test
		Path moved = Files.createDirectories(client.resolve("moved/etc"));
		// Every setting is copied except the SSL port, which is replaced by a free port that
		// nothing listens on.
		for (String name : new String[] {"client.ks", "listener.ks", "key.aes", "store.aes", "ssl_host.txt"})
			Files.copy(client.resolve("etc/" + name), moved.resolve(name));
		Files.write(moved.resolve("ssl_port.txt"), String.valueOf(InstalledRoot.freePort()).getBytes(StandardCharsets.UTF_8));
		// The moved installation's etc folder is moved/etc, so its parent is the folder passed to
		// the script.
		String failed = InstalledRoot.run(moved.getParent(), ThinScript.class, "-action", "connection");
		assertTrue(failed.contains("connection to the framework failed"), failed);
	}
}
