package com.sydalia.infra.applications;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applications wizard's requests on the focal point: the proxies an environment may be
 * created on, the tiers of an environment found by its name, an application's deletion and an
 * environment's streamed lists.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class HandlerApplicationsSimpleTest {

	@Test
	void listsTheEnabledProxies() throws Exception {
		assertEquals("main", ask(new HandlerApplicationsSimple(), "get-proxies", "3").getChild("proxies").getChildText("proxy-alias"));
	}

	@Test
	void findsTheEnvironmentThenAsksForTheTier() throws Exception {
		// Test is found by its name: the error is about the missing apptier-name element, not
		// about the environment.
		assertTrue(ask(new HandlerApplicationsSimple(), "get-tiers", "3", "environment-name", "Test").getChild("error")
				.getChildText("description").contains("apptier-name element is missing"));
	}

	/** The progress service (in-applications-progress) refuses to delete an application that is not there. */
	@Test
	void refusesToDeleteAnUnknownApplication() throws Exception {
		assertTrue(ask(new HandlerApplicationsProgress(), "delete-application", "3", "application-id", "99").getChild("error")
				.getChildText("description").contains("object id (99) not found"));
	}

	/**
	 * The streamed lists (in-applications-streaming) of an environment, asked of the main's listener:
	 * its SLA types (the seed's environments hold no J2EE collector, so only availability) and its
	 * locations.
	 */
	@Test
	void streamsAnEnvironmentsSlaTypesAndLocations(@TempDir Path root) throws Exception {
		// Only this test needs a listener, so it starts one on a root of its own and stops it in
		// finally.
		RunningListener listener = new RunningListener(root);
		try {
			Element types = stream(listener, "get-sla-types").getChild("rowset");
			// The seed's environments hold no J2EE collector, so the one type offered is
			// availability.
			assertEquals(1, types.getChildren("row").size());
			assertEquals("true", types.getChild("row").getChildText("AVAILABILITY"));
			// affected-rows is 0 because Production has no locations in the seed.
			assertEquals("0", stream(listener, "get-locations").getChild("rowset").getChild("rowset-info").getChildText("affected-rows"));
		} finally {
			listener.stop();
		}
	}

	/**
	 * Always asks about Production, sent straight to the listener's port; the answer is streamed,
	 * so it is parsed from the input stream.
	 */
	private static Element stream(RunningListener listener, String type) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		request.addContent(new Element("login-user-id").setText("3")).addContent(new Element("session-id").setText("applications"))
				.addContent(new Element("environment-name").setText("Production"));
		ClientData answer = new ClientRequestor(HandlerApplicationsStreaming.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("response");
	}
}
