/*
 * Starts a listener on a temporary root, asks the dashboard streaming service through the "/main"
 * target for its categories, and checks the licence row's counts. The listener lives only for this
 * test and is stopped in finally.
 */
package com.sydalia.infra.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dashboard's category list, asked of the main's listener: the shipped root holds no licence,
 * so the agent that requires one (Insight's focal point, feature LST) is listed as not licensed.
 */
class HandlerDashboardStreamingTest {

	@Test
	void listsTheCategoriesWithTheUnlicensedAgentAsAHighProblem(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// The request is wrapped in a requests element and carries its type as an attribute,
			// with each parameter as a child element.
			Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "dashboard-get-categories");
			for (String[] child : new String[][] {{"login-user-id", "1"}, {"session-id", "dashboard"}, {"application-id", "-1"},
					{"report-stopped-agents", "N"}, {"report-no-load", "N"}}) {
				request.addContent(new Element(child[0]).setText(child[1]));
			}
			ClientData answer = new ClientRequestor(HandlerDashboardStreaming.SERVICE_ID, "/main")
					.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
			// Every row is scanned and the last one whose detailType is LICENSE is kept; if no
			// such row comes back, licenses stays null and the first assertion fails with a
			// NullPointerException.
			Element licenses = null;
			for (Object row : new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("response")
					.getChild("rowset").getChildren("row")) {
				if ("LICENSE".equals(((Element) row).getChildText("detailType"))) {
					licenses = (Element) row;
				}
			}
			// Both counts are 1: a single licensed component, and that one reported at high
			// status.
			assertEquals("1", licenses.getChildText("totalComponents"));
			assertEquals("1", licenses.getChildText("highStatus"));
		} finally {
			listener.stop();
		}
	}
}
