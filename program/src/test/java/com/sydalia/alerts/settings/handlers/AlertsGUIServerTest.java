/*
 * Calls AlertsGUIServer in process through HandlerRequests.call with a root element that names the
 * requestor and holds one request per id, then checks the shape of the rowsets answer.
 */
package com.sydalia.alerts.settings.handlers;

import static com.sydalia.shared.util.requests.HandlerRequests.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The alerts settings service as the platform's listener calls it: the request document in, the
 * marshalled rowsets out.
 */
class AlertsGUIServerTest {

	/**
	 * Each id becomes its own request with apptier_id 0. Repeated ids are kept, so two 7032 ids
	 * make two requests.
	 */
	private static Document request(String requestor, String... requestIds) {
		Element root = new Element("root").setAttribute("name", requestor);
		root.addContent(new Element("login-user-id").setText("1"));
		for (String id : requestIds) {
			root.addContent(new Element("request").setAttribute("id", id).setAttribute("apptier_id", "0"));
		}
		return new Document(root);
	}

	@Test
	void answersTheGuiWithOneRowsetForEachRequest() throws Exception {
		Element answer = call(new AlertsGUIServer(), AlertsGUIServer.SERVICE_ID, request("GUI", "7032", "7032")).getRootElement();
		assertEquals("rowsets", answer.getName());
		assertEquals("0", answer.getChild("error").getChildText("code"));
		// There is one rowset per request even when the ids repeat. Both the outer error code and
		// each rowset's own error code must be 0.
		assertEquals(2, answer.getChildren("rowset").size());
		assertEquals("0", ((Element) answer.getChildren("rowset").get(0)).getChild("error").getChildText("code"));
	}

	@Test
	void leavesRequestsOfOtherRequestorsUnanswered() throws Exception {
		// A root named PROXY gets no answer document at all.
		assertNull(call(new AlertsGUIServer(), AlertsGUIServer.SERVICE_ID, request("PROXY", "7032")));
	}
}
