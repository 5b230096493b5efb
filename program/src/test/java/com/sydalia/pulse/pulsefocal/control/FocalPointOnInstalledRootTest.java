/*
 * Runs the pulse focal point's controllers in this JVM against an installed root prepared by
 * InstalledRoot.OnTheFocalPoint. The BeforeAll stores, in order, the logger, availability status,
 * connection pool, queries document, points map and reports handler in static fields that the
 * request handlers read. Tests send XML requests through XmlManager.handle: a node start (request
 * 21) and samples (request 22). They then check the response, the metrics held in Nodes and, for
 * samples, the rows that later reach ALERTS_SAMPLES and ALERTS_SAMPLES_DETAILS.
 */
package com.sydalia.pulse.pulsefocal.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.data.Query;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.inform.PointsManager;
import com.sydalia.pulse.pulsefocal.logic.ActionDefinition;
import com.sydalia.pulse.pulsefocal.logic.LogicController;
import com.sydalia.pulse.pulsefocal.logic.Metric;
import com.sydalia.pulse.pulsefocal.logic.Nodes;
import com.sydalia.pulse.pulsefocal.logic.PulseFocalTestNodes;
import com.sydalia.pulse.pulsefocal.logic.ReportsHandler;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.XmlManager;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The pulse focal point on its installed root: its queries (pulse_queries.xml) on the platform
 * database, the points of the inform point query, a node's start (request 21), which builds its
 * metrics with their stored actions, and its samples (request 22) as an InformPoint sends them.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class FocalPointOnInstalledRootTest {

	/**
	 * Runs once for the class, so every test shares the same pool, points map and reports handler.
	 */
	@BeforeAll
	static void onTheFocalPoint() throws Exception {
		PulseFocalTestNodes.startLogger();
		new FocalController().initAvailabilityStatus();
		new DataController().initConnectionPool();
		// The path is relative to the working directory, which must have a sibling 002_sydalia
		// folder holding the queries file.
		Query.DocQuery = Util.ParsXmlFile("../002_sydalia/src/main/i3root/products/pulse/pulsefocal/etc/pulse_queries.xml");
		InformController.pointsManager = new PointsManager();
		InformController.pointsManager.refreshPointsMap();
		LogicController.reportsHandler = new ReportsHandler();
		LogicController.reportsHandler.init();
	}

	private static Element handle(String requests) throws Exception {
		// Wraps the requests in a root named POINT and returns the root element of the answer
		// document, where each request is answered by a response child.
		return new XmlManager().handle(new SAXBuilder().build(new StringReader("<root name=\"POINT\">" + requests + "</root>"))).getRootElement();
	}

	@Test
	void checksItsDatabaseAndKnowsThePointsOfTheNodes() {
		assertEquals(DataController.DB_STATUS_VALID, DataController.checkDB());
		// The keys are sorted through a TreeSet so that the expected "[1, 2]" does not depend on
		// the map's iteration order.
		assertEquals("[1, 2]", new java.util.TreeSet<String>(InformController.pointsManager.getPointsMap().keySet()).toString());
	}

	/** A node start (request 21) as an InformPoint sends it. */
	private static String nodeStart(String nodeId, String instanceId) {
		// Only the node and instance ids vary. The instance name, machine, technology 6 and point
		// installation 1 stay fixed.
		return "<request id=\"21\" node_id=\"" + nodeId + "\" instance_id=\"" + instanceId + "\" instance_name=\"shop-jvm\" server_machine_name=\"app-host\""
				+ " technology_id=\"6\" point_installation_id=\"1\"/>";
	}

	@Test
	void answersANodeStartWithTheMetricsOfItsInstanceAndHoldsThemWithTheirStoredActions() throws Exception {
		Element response = handle(nodeStart("7", "2")).getChild("response");
		// count matches the indicator children. The second of them is metric 801, sampled every 30
		// with orders.sh as its source.
		assertEquals("2", response.getAttributeValue("count"));
		List<?> metrics = response.getChildren("indicator");
		Element orders = (Element) metrics.get(1);
		assertEquals("801", orders.getAttributeValue("id"));
		assertEquals("30", orders.getChildText("sampling_rate"));
		assertEquals("orders.sh", orders.getChildText("data_source"));
		// the seed's mail action of shop-jvm's JVM availability (MN_PUAS_ACTION_SETTINGS)
		Metric availability = Nodes.getMetric("7", "201");
		// Nodes holds metric 201 of node 7 because the node start above registered that node. The
		// three names are joined with spaces.
		assertEquals("JVM availability Java EE shop-jvm", availability.metricName + " " + availability.technologyName + " " + availability.instanceName);
		// The metric's first stored action, joined as type, alert status, lasting period,
		// parameters and text.
		ActionDefinition mail = availability.actionDefinitions.get(0);
		assertEquals("MAIL 2 1 ops@example.com JVM is down", mail.getActionType() + " " + mail.m_alertStatus + " " + mail.getLastingPeriod() + " "
				+ mail.m_parameters + " " + mail.getDefinitionText());

		// A node that no point holds is answered with a count of 0, not an error.
		assertEquals("0", handle(nodeStart("404", "99")).getChild("response").getAttributeValue("count"),
				"a node that no point holds has no metrics");
	}

	@Test
	void storesTheSamplesOfAMetricAndItsListItems() throws Exception {
		// One timestamp serves as range start, range end and actual sample time.
		String time = String.valueOf(System.currentTimeMillis());
		String common = " node_id=\"8\" instance_id=\"1\" sample_reason=\"REG\" is_parent=\"N\" sample_range_start_time=\"" + time
				+ "\" sample_range_end_time=\"" + time + "\" actual_sample_time=\"" + time + "\" point_installation_id=\"1\"";
		// Two samples in one document. 101 is a plain value, and 102 is a list with total_items 2,
		// whose two items each carry their own alert and value.
		Element answer = handle("<request id=\"22\" is_urgent=\"Y\" indicator_id=\"101\" value=\"1\" alert=\"0\" is_list=\"N\" total_items=\"0\"" + common + "/>"
				+ "<request id=\"22\" indicator_id=\"102\" value=\"80\" alert=\"2\" is_list=\"Y\" total_items=\"2\"" + common + ">"
				+ "<item alert=\"2\" value=\"80\" number-of-item-names=\"1\"><item-name>east</item-name></item>"
				+ "<item alert=\"0\" value=\"3\" number-of-item-names=\"1\"><item-name>west</item-name></item></request>");
		// OK only acknowledges the request, and the rows are written later, which is why the loop
		// below polls.
		assertEquals("OK", answer.getChild("response").getAttributeValue("desc"));

		String rows = "";
		// Polls every 500 ms, at most 60 times (about 30 seconds), until a row for 102 appears.
		// The assertion then compares whatever was read.
		for (int wait = 0; wait < 60 && !rows.contains("102"); wait++) {
			Thread.sleep(500);
			rows = rows("select INDICATOR_ID, SAMPLE_VALUE, ALERT from ALERTS_SAMPLES where NODE_ID = 8 order by INDICATOR_ID");
		}
		// Each row reads "indicator value alert;", ordered by indicator id.
		assertEquals("101 1 0;102 80 2;", rows);
		// Item rows are joined to their sample by SAMPLE_ID and limited to metric 102 of node 8.
		assertEquals("east 80 2;west 3 0;", rows("select ITEM_NAME, DETAIL_VALUE, D.ALERT from ALERTS_SAMPLES_DETAILS D join ALERTS_SAMPLES S"
				+ " on S.SAMPLE_ID = D.SAMPLE_ID where NODE_ID = 8 and INDICATOR_ID = 102 order by ITEM_NAME"));
	}

	/**
	 * Returns the first three columns of each row, separated by spaces and ended by ';', or ""
	 * when no row matches. The connection goes back to the pool in finally even when the query
	 * fails.
	 */
	private static String rows(String sql) throws Exception {
		Connection con = DataController.getConnection();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(';');
			stmt.close();
			return rows.toString();
		} finally {
			DataController.freeConnection(con);
		}
	}
}
