package com.sydalia.infra.communication.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLAnswerException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's listener, started by its main in a JVM of its own on a copy of the installed
 * root whose site configuration names a free loopback port, serves the platform's client side.
 */
class ListenerMainTest {

	@TempDir
	static Path root;
	static int port;
	static Process server;

	@BeforeAll
	static void startTheListener() throws Exception {
		Path shipped = Paths.get("../002_sydalia/src/main/i3root");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, root.resolve(shipped.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		for (String config : new String[] {"infra/listener/etc/i3fp.xml", "infra/listener/etc/listener_ports.xml",
				"products/i3fp/registry/products/infrastructure/main/main-details.xml"}) {
			Path file = root.resolve(config);
			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("47011", Integer.toString(port))
					.getBytes(StandardCharsets.UTF_8));
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), ListenerMain.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("listener.out").toFile()).start();

		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root.toString());
		CommunicationRootFolder.setRootFolder(root.toString());
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();

		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (Exception notYet) {
				assertTrue(server.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopTheListener() throws Exception {
		server.destroy();
		server.waitFor();
		CommunicationRootFolder.setRootFolder(new File("../002_sydalia/src/main/i3root").getCanonicalPath());
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
	}

	@Test
	void servesTheAlertsSettingsEnvironmentsToTheClient() throws Exception {
		Element root = new Element("root").setAttribute("name", "GUI");
		root.addContent(new Element("login-user-id").setText("1"));
		root.addContent(new Element("request").setAttribute("id", "7030"));
		ClientData answer = new ClientRequestor("in-alerts-settings", "localhost", port).sendAndReceive(new ClientData(new Document(root)));
		List<?> rows = new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("rowset").getChildren("row");
		assertEquals(2, rows.size());
		assertEquals("Production", ((Element) rows.get(0)).getChildText("INSTANCE_ENV_NAME"));
	}

	@Test
	void runsARequestAddressedToTheMainAsTheMainThreadOnly() throws Exception {
		assertEquals("true", askIsMainThread(new Requestor("in-main-simple-handler-with-user", "/main")));
		assertEquals("false", askIsMainThread(new Requestor("in-main-simple-handler-with-user", "localhost", port)));
	}

	private static String askIsMainThread(Requestor requestor) throws PssInternalException {
		requestor.addRequest("is-main-thread");
		return requestor.sendRequests().getChild("response").getChildText("is-main-thread");
	}

	@Test
	void answersARequestTypeThatTheHandlerDoesNotMapWithItsError() throws Exception {
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", "localhost", port);
		requestor.addRequest("no-such-request");
		XMLAnswerException e = assertThrows(XMLAnswerException.class, requestor::sendRequests);
		assertTrue(e.getMessage().contains("invalid request type (no-such-request)"), e.getMessage());
	}

	@Test
	void answersAServiceIdThatNoEntryNamesWithAServerError() {
		CommunicationException e = assertThrows(CommunicationException.class,
				() -> new ClientRequestor("in-no-such-service", "localhost", port).sendAndReceive(new ClientData(new Document(new Element("root")))));
		assertTrue(PssInternalException.getMessageStackTrace(e, false).contains("message code (in-no-such-service) not found"));
	}
}
