/*
 * One listener runs for the class, seeded with a single pending item. ask() sends a request of a
 * given type to the simple, streaming or progress service and returns the first response element.
 * Streamed answers are parsed from the returned stream, the others taken as returned XML.
 */
package com.sydalia.infra.actionitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The action items' services on the main's listener, for one pending item of the focal
 * point's installation: the batch mode, the items of a resource, the table of the GUI's screen and the
 * handling of the chosen items, which runs with progress.
 */
class HandlerActionItemServicesTest {

	/**
	 * The extra statement is added to the seed: item 1 of resource 1, with a date well ahead.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_ACTION_ITEMS VALUES(1,1,NULL,'F','IN','1',':|;SEPSEP',NULL,':|;SEPSEP',':|;SEPSEP','2026-12-01 00:00:00')\n");

	/**
	 * children are read in pairs, an element name followed by its text.
	 */
	private static Element ask(String service, boolean streamed, String type, String... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		// Every request carries login user 3 and the same session id.
		request.addContent(new Element("login-user-id").setText("3")).addContent(new Element("session-id").setText("action-items"));
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		ClientData answer = new ClientRequestor(service, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		// The streaming service's answer is parsed here from its input stream; the others already
		// hold an XML document.
		Document response = streamed ? new SAXBuilder().build(answer.getReturnedInputStream()) : answer.getReturnedXml();
		return response.getRootElement().getChild("response");
	}

	@Test
	void answersTheBatchModeAndTheItemsOfAResource() throws Exception {
		assertEquals("false", ask(HandlerActionItemSimple.SERVICE_ID, false, "batch-mode-get").getChild("rowset").getChild("row")
				.getChildText("batch-mode"));
		// Resource 1 has one seeded item, and the answer holds exactly one child element.
		assertEquals(1, ask(HandlerActionItemSimple.SERVICE_ID, false, "products-api-get", "resource-id", "1").getChildren().size());
	}

	@Test
	void listsTheTableThenHandlesTheItemsWithProgress() throws Exception {
		assertNotNull(ask(HandlerActionItemStreaming.SERVICE_ID, true, "get-table").getChild("rowset").getChild("rowset-info"));
		// The handling is answered by a progress element that names the request it belongs to.
		Element progress = ask(HandlerActionItemProgress.SERVICE_ID, false, "handle-action-items", "action", "performed").getChild("progress");
		assertEquals("handle-action-items", progress.getAttributeValue("original-request"));
	}
}
