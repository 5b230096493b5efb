/*
 * Calls AlertsGUIServer directly through HandlerRequests on the focal point's installed root, set
 * up by the InstalledRoot.OnTheFocalPoint extension, and checks its XML answers for each user and
 * request id. ask builds each request document, and rows pulls the row elements out of an answer.
 * A refusal comes back as an error element with code 17859 and no rowset, and which user is
 * refused depends on the request: user 1 is refused 775 while user 3 is answered. User 2 gets
 * either empty rowsets or refusals, and user 9 makes the call throw DatabaseException.
 */
package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.db.DatabaseException;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The alerts GUI service as the focal point (which is also the main one) runs it on its installed
 * root: users, roles, instances and their tiers come from its database through the predefined
 * queries, the settings from its registry.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class AlertsGUIServerOnFocalPointTest {

	/**
	 * The document is a root named GUI holding login-user-id and one request element carrying the
	 * id. Attributes come as name, value pairs, so ("1", "2001", "instance_id", "2") gives
	 * id="2001" instance_id="2", and an odd count throws ArrayIndexOutOfBoundsException at the
	 * last name.
	 */
	private static Element ask(String userId, String requestId, String... attributes) throws Exception {
		Element root = new Element("root").setAttribute("name", "GUI");
		root.addContent(new Element("login-user-id").setText(userId));
		Element asked = new Element("request").setAttribute("id", requestId);
		for (int i = 0; i < attributes.length; i += 2) {
			asked.setAttribute(attributes[i], attributes[i + 1]);
		}
		root.addContent(asked);
		return HandlerRequests.call(new AlertsGUIServer(), AlertsGUIServer.SERVICE_ID, new Document(root)).getRootElement();
	}

	@Test
	void listsTheEnvironmentsOfTheInstancesEachOnce() throws Exception {
		// User 1 gets two rows, Production first and Test second.
		List<?> rows = ask("1", "7030").getChild("rowset").getChildren("row");
		assertEquals(2, rows.size());
		assertEquals("Production", ((Element) rows.get(0)).getChildText("INSTANCE_ENV_NAME"));
		assertEquals("Test", ((Element) rows.get(1)).getChildText("INSTANCE_ENV_NAME"));
	}

	@Test
	void showsAUserWithoutRolesNoEnvironment() throws Exception {
		// User 2 gets an empty rowset here rather than the error element that request 7004
		// produces.
		assertEquals(0, ask("2", "7030").getChild("rowset").getChildren("row").size());
	}

	@Test
	void givesAnAdministratorTheHistoricalPeriod() throws Exception {
		Element answer = ask("1", "7004");
		assertEquals("24", answer.getChild("rowset").getChild("row").getChildText("HISTORICAL_TIME_PERIOD"));
	}

	@Test
	void refusesTheSettingsToAUserWithoutRoles() throws Exception {
		Element answer = ask("2", "7004");
		// The refusal carries code 17859 and leaves out the rowset entirely.
		assertEquals("17859", answer.getChild("error").getChildText("code"));
		assertEquals(0, answer.getChildren("rowset").size());
	}

	@Test
	void listsTheMetricsOfAnInstanceWithTheirActivation() throws Exception {
		// Instance 2 on technology JE has three rows; the first is enabled and the second is not.
		List<?> rows = ask("1", "2001", "instance_id", "2", "technology_id", "JE").getChild("rowset").getChildren("row");
		assertEquals(3, rows.size());
		assertEquals("Availability", ((Element) rows.get(0)).getChildText("GROUP_NAME"));
		assertEquals("true", ((Element) rows.get(0)).getChildText("IS_ENABLED"));
		assertEquals("false", ((Element) rows.get(1)).getChildText("IS_ENABLED"));
	}

	/**
	 * This assumes the answer has a rowset: JDOM's getChild returns null otherwise, and the call
	 * then throws NullPointerException.
	 */
	private static List<?> rows(Element answer) {
		return answer.getChild("rowset").getChildren("row");
	}

	@Test
	void answersTheListsOfAMetricsPropertiesAndThresholdsTabs() throws Exception {
		Element agent = (Element) rows(ask("3", "775")).get(0);
		assertEquals("IN", agent.getChildText("PRODUCT_CODE"));
		assertEquals("FP", agent.getChildText("INSTALLATION_CODE"));
		assertEquals("localhost", agent.getChildText("SERVER_NAME"));
		Element type = (Element) rows(ask("3", "776", "indicator_id", "801", "instance_id", "2")).get(5);
		assertEquals("PUPNT", type.getChildText("INSTALLATION_CODE"));
		assertEquals("false", type.getChildText("IN_EXCLUDE_LIST"));
		assertEquals("", ((Element) rows(ask("3", "777", "indicator_id", "801", "instance_id", "2")).get(0)).getChildText("SERVER_EXCLUDE_LIST"));
		assertEquals("IS", ((Element) rows(ask("3", "778", "indicator_id", "801", "instance_id", "2")).get(0)).getChildText("PRODUCT_CODE"));
		assertEquals(6, rows(ask("3", "779", "indicator_id", "801", "instance_id", "2")).size());
		assertEquals("17859", ask("1", "775").getChild("error").getChildText("code"));
		List<?> metrics = rows(ask("1", "2011", "instance_id", "2", "technology_id", "JE"));
		assertEquals(2, metrics.size());
		assertEquals("ORDERS BACKLOG", ((Element) metrics.get(1)).getChildText("INDICATOR_NAME_SORT"));
		// The same apptier yields two rows with indicator 201 and none with indicator 101.
		assertEquals(2, rows(ask("1", "7033", "apptier_id", "3", "indicator_id", "201")).size());
		assertEquals(0, rows(ask("1", "7033", "apptier_id", "3", "indicator_id", "101")).size());
		Element description = (Element) rows(ask("1", "1101", "indicator_id", "801", "instance_id", "2", "technology_id", "JE")).get(0);
		assertEquals("Orders backlog", description.getChildText("INDICATOR_NAME"));
		assertEquals("REGULAR", description.getChildText("INDICATOR_TYPE"));
		assertEquals("billing@example.com", ((Element) rows(ask("1", "774", "instance_id", "3", "technology_id", "JE")).get(0)).getChildText("DEFAULT_MAIL"));
	}

	@Test
	void listsTheAlertsPointsToCopyToOnlyToAUserWithAdministrativeView() throws Exception {
		// User 1 gets a row for instance 0 on technology AM; user 2 is refused with no rowset.
		assertEquals("localhost", ((Element) rows(ask("1", "2012", "instance_id", "0", "technology_id", "AM")).get(0)).getChildText("INSTANCE_NAME"));
		Element answer = ask("2", "2012", "instance_id", "0", "technology_id", "AM");
		assertEquals("17859", answer.getChild("error").getChildText("code"));
		assertEquals(0, answer.getChildren("rowset").size());
	}

	@Test
	void summarizesTheActionsOfAMetricOnAnInstance() throws Exception {
		Element row = ask("1", "773", "indicator_id", "801", "instance_id", "2", "technology_id", "JE").getChild("rowset").getChild("row");
		assertEquals("0", row.getChildText("MAIL"));
		assertEquals("17859", ask("2", "773", "indicator_id", "801", "instance_id", "2", "technology_id", "JE").getChild("error").getChildText("code"));
	}

	@Test
	void listsTheActionsOfTheRequestedTypeOfAMetric() throws Exception {
		// Only the MAIL action type matches here: one row, while SNMP for the same metric returns
		// an empty rowset.
		List<?> rows = ask("1", "114", "indicator_id", "201", "instance_id", "2", "technology_id", "JE", "action_type", "MAIL").getChild("rowset").getChildren("row");
		assertEquals(1, rows.size());
		Element row = (Element) rows.get(0);
		assertEquals("2", row.getChildText("INSTANCE_ID"));
		assertEquals("2", row.getChildText("ALERT_STATUS"));
		assertEquals("1", row.getChildText("LASTING"));
		assertEquals("ops@example.com", row.getChildText("PARAMETERS"));
		assertEquals("JVM is down", row.getChildText("TEXT"));
		assertEquals(0, ask("1", "114", "indicator_id", "201", "instance_id", "2", "technology_id", "JE", "action_type", "SNMP").getChild("rowset").getChildren("row").size());
	}

	@Test
	void refusesATechnologysDefaultActionsToAUserWithoutRoles() throws Exception {
		// Instance -99 asked by user 2 is refused the same way as the settings request.
		Element answer = ask("2", "114", "indicator_id", "801", "instance_id", "-99", "technology_id", "JE", "action_type", "MAIL");
		assertEquals("17859", answer.getChild("error").getChildText("code"));
		assertEquals(0, answer.getChildren("rowset").size());
	}

	@Test
	void failsForAUserThatIsNotInTheDatabase() {
		// An unknown user id makes the handler call throw instead of returning an error element.
		assertThrows(DatabaseException.class, () -> ask("9", "7004"));
	}
}
