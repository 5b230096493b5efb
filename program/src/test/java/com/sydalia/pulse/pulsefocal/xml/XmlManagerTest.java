/*
 * Exercises XmlManager in this JVM on documents parsed from strings: toElements on a sample
 * request that lists items, and handle on an unknown request id. It also runs handle on a point's
 * sync report followed by its end request. The logger is started once before any test. The sync
 * test swaps InformController.pointsManager, a static shared by the whole JVM, for a fresh one and
 * restores the original in finally, so later tests see it unchanged.
 */
package com.sydalia.pulse.pulsefocal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.inform.PointsManager;
import com.sydalia.pulse.pulsefocal.logic.PulseFocalTestNodes;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmlManagerTest {

	@BeforeAll
	static void logger() {
		PulseFocalTestNodes.startLogger();
	}

	private static Document xml(String text) throws Exception {
		return new SAXBuilder().build(new StringReader(text));
	}

	@Test
	void readsASampleWithItemsAsThePointSendsIt() throws Exception {
		// Two items, the first with two names and the second with one, as number-of-item-names
		// says.
		Element request = xml("<root name=\"POINT\" is_parent=\"N\"><request id=\"22\" node_id=\"7\" instance_id=\"5\""
				+ " indicator_id=\"20902\" sample_reason=\"REG\" value=\"3\" alert=\"2\" is_list=\"Y\" total_items=\"2\""
				+ " sample_range_start_time=\"1\" sample_range_end_time=\"2\" actual_sample_time=\"3\" is_parent=\"N\">"
				+ "<item alert=\"2\" value=\"95.0\" number-of-item-names=\"2\"><item-name><![CDATA[/u01]]></item-name>"
				+ "<item-name2><![CDATA[disk a]]></item-name2></item>"
				+ "<item alert=\"1\" value=\"85.0\" number-of-item-names=\"1\"><item-name><![CDATA[/u02]]></item-name></item>"
				+ "</request></root>").getRootElement().getChild("request");

		Elements sample = XmlManager.toElements(request);

		assertEquals("7", sample.node_id);
		assertEquals("20902", sample.indicator_id);
		assertEquals("2", sample.alert);
		assertEquals("2", sample.total_items);
		// Each items row holds the first name, the value, the alert and the second name, in that
		// order: "/u01", "95.0", "2", "disk a".
		assertEquals("/u01|95.0|2|disk a", String.join("|", sample.items[0][0], sample.items[0][1], sample.items[0][2], sample.items[0][3]));
		assertEquals("/u02|85.0|1", String.join("|", sample.items[1][0], sample.items[1][1], sample.items[1][2]));
		// The second item has one name, so its second-name slot stays null.
		assertNull(sample.items[1][3]);
	}

	@Test
	void answersAnUnknownRequestWithAnError() throws Exception {
		// Id 77 is not a known request, so it gets an error element in the answer, not an
		// exception.
		Document answer = new XmlManager().handle(xml("<root name=\"POINT\"><request id=\"77\"/></root>"));
		Element error = answer.getRootElement().getChild("error");
		assertEquals("77", error.getAttributeValue("id"));
		assertEquals("Unknown request id 77", error.getText());
	}

	@Test
	void learnsThePointsNodesFromItsSyncReportAndAnswersItsEnd() throws Exception {
		PointsManager before = InformController.pointsManager;
		InformController.pointsManager = new PointsManager();
		try {
			// Request 210 reports node 9 for installation 5, and 211 follows in the same root. The
			// answer holds a response for 210 and no error.
			Element answer = new XmlManager().handle(xml("<root name=\"POINT\"><request id=\"210\" node_id=\"9\" point_installation_id=\"5\"/>"
					+ "<request id=\"211\" point_installation_id=\"5\"/></root>")).getRootElement();
			assertEquals("210", answer.getChild("response").getAttributeValue("id"));
			assertNull(answer.getChild("error"));
			// The fresh manager now has node 9 under installation 5.
			assertTrue(InformController.pointsManager.getNodes("5").contains("9"));
		} finally {
			InformController.pointsManager = before;
		}
	}
}
