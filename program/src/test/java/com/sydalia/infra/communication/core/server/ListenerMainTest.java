/*
 * Starts one listener process for the whole class on a temporary root, then talks to it over
 * loopback through ClientRequestor and Requestor. The tests check a data answer, which thread runs
 * a request addressed to the main, and the error answers for an unmapped request type and an
 * unknown service id. The static root, port and listener are shared by every test, so the
 * @BeforeAll start must come before any request and the @AfterAll stop ends the process once all
 * tests are done.
 */
package com.sydalia.infra.communication.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLAnswerException;

import java.nio.file.Path;
import java.util.List;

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
	static RunningListener listener;

	@BeforeAll
	static void startTheListener() throws Exception {
		listener = new RunningListener(root);
		// Copied out of the listener so each test can address it as localhost:port.
		port = listener.port;
	}

	@AfterAll
	static void stopTheListener() throws Exception {
		listener.stop();
	}

	@Test
	void servesTheAlertsSettingsEnvironmentsToTheClient() throws Exception {
		Element root = new Element("root").setAttribute("name", "GUI");
		root.addContent(new Element("login-user-id").setText("1"));
		root.addContent(new Element("request").setAttribute("id", "7030"));
		// Sent straight to the listener's host and port under the service id, not through the
		// "/main" target.
		ClientData answer = new ClientRequestor("in-alerts-settings", "localhost", port).sendAndReceive(new ClientData(new Document(root)));
		List<?> rows = new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("rowset").getChildren("row");
		assertEquals(2, rows.size());
		assertEquals("Production", ((Element) rows.get(0)).getChildText("INSTANCE_ENV_NAME"));
	}

	@Test
	void runsARequestAddressedToTheMainAsTheMainThreadOnly() throws Exception {
		// The only difference between the two calls is the addressing: the "/main" target is
		// expected to answer true and the host-and-port route false.
		assertEquals("true", askIsMainThread(new Requestor("in-main-simple-handler-with-user", "/main")));
		assertEquals("false", askIsMainThread(new Requestor("in-main-simple-handler-with-user", "localhost", port)));
	}

	private static String askIsMainThread(Requestor requestor) throws PssInternalException {
		requestor.addRequest("is-main-thread");
		// Reads the is-main-thread text of the first response element, so it returns null if the
		// handler answers without that element.
		return requestor.sendRequests().getChild("response").getChildText("is-main-thread");
	}

	@Test
	void answersARequestTypeThatTheHandlerDoesNotMapWithItsError() throws Exception {
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", "localhost", port);
		requestor.addRequest("no-such-request");
		// The method reference lets assertThrows make the call; the handler's refusal comes back
		// as an XMLAnswerException whose message carries the handler's wording.
		XMLAnswerException e = assertThrows(XMLAnswerException.class, requestor::sendRequests);
		assertTrue(e.getMessage().contains("invalid request type (no-such-request)"), e.getMessage());
	}

	@Test
	void answersAServiceIdThatNoEntryNamesWithAServerError() {
		CommunicationException e = assertThrows(CommunicationException.class,
				() -> new ClientRequestor("in-no-such-service", "localhost", port).sendAndReceive(new ClientData(new Document(new Element("root")))));
		// The expected wording is searched in the whole message trace of the exception, not only
		// in its top message.
		assertTrue(PssInternalException.getMessageStackTrace(e, false).contains("message code (in-no-such-service) not found"));
	}
}
