/*
 * Drives the main listener's applications handlers through three services, simple, progress and
 * streaming, with requests built the way the GUI builds them, and checks the answers and some
 * database rows directly. The helpers build each request from name and text pairs or ready
 * elements, send it to /main and return the answer's response child. For the streaming service
 * they parse the streamed answer themselves. Applications are created, then drawn with
 * custom-start and the custom tier and connection requests, and then saved, copied from a
 * template, reduced or deleted. One listener, seeded with extra rows, serves the whole class, so
 * each test uses application names of its own.
 */
package com.sydalia.infra.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The applications screens' changes, sent to the main's listener as the GUI sends them: an
 * application drawn, saved as a template, made again from it and deleted with its template; a
 * drawn tier removed; SLAs stored (a rule's wildcard * as %) and listed; an instance's
 * availability set; a recommendation ignored. The listener's database also holds a J2EE collector on shop-jvm (in the Test
 * environment), so that its SLA types are offered, an install recommendation made by it, and an
 * Oracle response-time SLA.
 */
class HandlerApplicationsChangesTest {

	/**
	 * The seeded rows give installation 93 linked to instance 2, recommendation 1 for instance
	 * ORCL2 on db-host, and SLA 90. The recommendation, availability and delete tests refer to
	 * these ids.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_INSTALLATIONS VALUES(93,93,'JECOL','JE',2,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
					+ "INSERT INTO IN_INSTANCES_INSTALLATIONS VALUES(2,'93')\n"
					+ "INSERT INTO IN_INSTALL_RECOMMENDS VALUES(1,2,'OR','ORCL2','db-host','F',':|;SEPSEP','1')\n"
					+ "INSERT INTO IN_SLAS VALUES(90,1,'refund','TRAN','R','OR',NULL,2000,1000,NULL,NULL,'F')\n");

	private static final String SIMPLE = HandlerApplicationsSimple.SERVICE_ID;
	private static final String PROGRESS = HandlerApplicationsProgress.SERVICE_ID;
	/**
	 * The streaming service answers with an input stream instead of parsed XML, which askAs checks
	 * for by comparing against this id.
	 */
	private static final String STREAMING = HandlerApplicationsStreaming.SERVICE_ID;

	/** children: name, text ... or an element; the request goes to the main, as the GUI's do. */
	private static Element ask(String service, String type, Object... children) throws Exception {
		// User 1 makes every request that is not about rights; askAs takes the user for the
		// requests that are.
		return askAs("1", service, type, children);
	}

	private static Element askAs(String userId, String service, String type, Object... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		// The same session id goes with every request, so custom-start and the custom requests
		// that follow it share one session.
		request.addContent(new Element("login-user-id").setText(userId)).addContent(new Element("session-id").setText("applications"));
		for (int i = 0; i < children.length; i++) {
			// A string consumes the next entry as its text, so strings must come in name and text
			// pairs; an odd count or a non-string text throws. Example: ("environment-name",
			// "Test", el) adds <environment-name>Test</environment-name> and then el.
			request.addContent(children[i] instanceof Element ? (Element) children[i] : new Element((String) children[i]).setText((String) children[++i]));
		}
		// The request is wrapped in a requests element, and only the first response child of the
		// answer's root is returned.
		ClientData answer = new ClientRequestor(service, "/main").sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		Document response = STREAMING.equals(service) ? new SAXBuilder().build(answer.getReturnedInputStream()) : answer.getReturnedXml();
		return response.getRootElement().getChild("response");
	}

	private static Element create(String name, String type) throws Exception {
		// The type argument is either New, for a blank application, or the name of a saved
		// template, whose tiers the new application copies.
		return ask(SIMPLE, "create-environment", "application-name", name, "application-id", "0", "application-type", type, "proxy-alias", "main",
				"must-be-empty", "true", "delete-and-create", "true");
	}

	/** Draws the application: a J2EE tier that the Oracle tier serves. */
	private static void draw(String name) throws Exception {
		create(name, "New");
		ask(SIMPLE, "custom-start", "environment-name", name);
		// Each added tier's id comes back in its answer, and the connection request refers to the
		// tiers by these ids: Oracle produces, J2EE consumes.
		String je = ask(SIMPLE, "custom-add-apptier", "technology-code", "JE").getChild("apptier").getChildText("apptier-id");
		String or = ask(SIMPLE, "custom-add-apptier", "technology-code", "OR").getChild("apptier").getChildText("apptier-id");
		ask(SIMPLE, "custom-add-connection", "producer", or, "consumer", je);
	}

	@Test
	void savesATemplateThenDeletesTheApplicationMadeFromIt() throws Exception {
		draw("Shop");
		// save-template carries an empty application element, and a missing error child is taken
		// as success.
		assertNull(ask(PROGRESS, "save-template", "environment-name", "Shop", "template-name", "Shop template", new Element("application")).getChild("error"));
		Element copy = create("Shop copy", "Shop template").getChild("application");
		assertEquals(2, copy.getChildren("apptier").size());
		assertEquals(1, ask(SIMPLE, "custom-start", "environment-name", "Shop copy").getChild("application").getChildren("connection").size());

		Element question = ask(PROGRESS, "delete-application", "application-id", copy.getChildText("application-id")).getChild("user-action");
		// Deleting an application made from a template first asks a question whose parameter names
		// the template; the __user_action answer Yes carries the deletion on.
		assertEquals("Shop template", question.getChild("error").getChild("parameters").getChild("parameter").getAttributeValue("value"));
		assertNull(ask(PROGRESS, "__user_action", "button", "Yes").getChild("error"));
		assertTrue(ask(SIMPLE, "custom-start", "environment-name", "Shop copy").getChild("error").getChildText("description").contains("environment not found"));
		// After the Yes, both the copy and its template are gone, so creating from the template
		// again fails with application type not found.
		assertTrue(create("Shop again", "Shop template").getChild("error").getChildText("description").contains("application type not found"));
	}

	/** get-applications-types: sorted, New last; a type with an Oracle tier is hidden, the warehouse being neither Oracle nor SQL Server. */
	@Test
	void listsTheApplicationTypesWithNewLast() throws Exception {
		create("Orders", "New");
		ask(SIMPLE, "custom-start", "environment-name", "Orders");
		ask(SIMPLE, "custom-add-apptier", "technology-code", "JE");
		ask(PROGRESS, "save-template", "environment-name", "Orders", "template-name", "Orders template", new Element("application"));
		List<String> types = new ArrayList<String>();
		for (Object type : ask(SIMPLE, "get-applications-types").getChild("applications").getChildren("application"))
			types.add(((Element) type).getChildText("application-type"));
		// The exact list depends on which templates exist, and Shop template, if saved by another
		// test, holds an Oracle tier and would not appear here.
		assertEquals("[Orders template, New]", types.toString());
	}

	@Test
	void removesADrawnTierWithItsConnection() throws Exception {
		draw("Billing");
		ask(SIMPLE, "custom-save-environment", "environment-name", "Billing", new Element("application"));
		// The environment is saved first, and custom-start's answer supplies the producer and
		// consumer ids that the delete requests use.
		Element connection = ask(SIMPLE, "custom-start", "environment-name", "Billing").getChild("application").getChild("connection");
		ask(SIMPLE, "custom-delete-connection", "producer", connection.getChildText("producer"), "consumer", connection.getChildText("consumer"));
		// The consumer is the J2EE tier, so after its removal only the Oracle tier is left.
		ask(SIMPLE, "custom-delete-apptier", "apptier-id", connection.getChildText("consumer"));
		Element saved = ask(SIMPLE, "custom-save-environment", "environment-name", "Billing", new Element("application")).getChild("application");
		assertEquals("OR", saved.getChild("apptier").getChildText("apptier-name"));
		assertEquals(1, saved.getChildren("apptier").size());
		assertEquals(0, ask(SIMPLE, "custom-start", "environment-name", "Billing").getChild("application").getChildren("connection").size());
	}

	@Test
	void storesAnSlaThenListsItAndSetsAnInstancesAvailability() throws Exception {
		Element types = ask(STREAMING, "get-sla-types", "environment-name", "Test").getChild("rowset");
		String responseTime = ((Element) types.getChildren("row").get(0)).getChildText("SLA_NAME");
		// Rows 0 and 2 of the SLA types offered for Test are taken as the response-time and
		// availability types, so the test depends on that order.
		String availability = ((Element) types.getChildren("row").get(2)).getChildText("SLA_NAME");
		assertNull(ask(SIMPLE, "save-sla", "environment-name", "Test", "SLA_NAME", responseTime, "is-edit", "false", "DEFINITION_NAME", "checkout",
				"RED", "2", "YELLOW", "1", "PROXY", "main", "RULE", "checkout.do").getChild("error"));
		Element sla = ask(STREAMING, "get-slas-by-type", "environment-name", "Test", "SLA_NAME", responseTime).getChild("rowset").getChild("row");
		// RED 2 is listed back as 2.00, and the single rule as it was given.
		assertEquals("checkout 2.00 checkout.do", sla.getChildText("DEFINITION_NAME") + " " + sla.getChildText("RED") + " " + sla.getChildText("RULES"));
		assertNull(ask(SIMPLE, "save-sla", "environment-name", "Test", "SLA_NAME", responseTime, "is-edit", "false", "DEFINITION_NAME", "cart",
				"RED", "2", "YELLOW", "1", "PROXY", "main", "RULE", "cart*", "RULE", "pay*").getChild("error"));
		// Each * in a rule is stored as %, which is counted directly in IN_SLA_RULES, with rule
		// type 2.
		assertEquals("2", RunningListener.select("select count(*) from IN_SLA_RULES where SLA_RULE in ('cart%', 'pay%') and SLA_RULE_TYPE = 2"));
		sla = ask(STREAMING, "get-slas-by-type", "environment-name", "Test", "SLA_NAME", responseTime).getChild("rowset").getChild("row");
		// Listing turns % back into * and joins several rules with commas.
		assertEquals("cart cart*,pay*", sla.getChildText("DEFINITION_NAME") + " " + sla.getChildText("RULES"));
		// A rule containing # is answered with an error code rather than being stored as the two
		// rules above were.
		assertEquals("17533", ask(SIMPLE, "save-sla", "environment-name", "Test", "SLA_NAME", responseTime, "is-edit", "false", "DEFINITION_NAME", "hash",
				"RED", "2", "YELLOW", "1", "PROXY", "main", "RULE", "cart#").getChild("error").getChildText("code"));

		assertNull(ask(SIMPLE, "set-instance-availability", "INSTANCE_ID", "2", "SLA", "97.5").getChild("error"));
		Element instance = ask(STREAMING, "get-slas-by-type", "environment-name", "Test", "SLA_NAME", availability).getChild("rowset").getChild("row");
		// Instance 2, seeded as shop-jvm, is listed under the availability type with 97.5 shown as
		// 97.50.
		assertEquals("shop-jvm 97.50", instance.getChildText("INSTANCE_NAME") + " " + instance.getChildText("SLA"));
	}

	@Test
	void refusesToDeleteAnSlaToAUserWithoutUpdateRights() throws Exception {
		assertEquals("17859", askAs("2", SIMPLE, "delete-sla", "ID", "90").getChild("error").getChildText("code")); // the guest
		// The row's deleted flag is still F, so the guest's refused request left the database as
		// it was.
		assertEquals("F", RunningListener.select("select SLA_DELETED from IN_SLAS where SLA_ID = 90"));
	}

	@Test
	void ignoresARecommendation() throws Exception {
		Object[] recommends = {"environment-name", "Test", "apptier-name", "none", "technology-code", "OR"};
		// Seeded recommendation 1 is listed under recommend until it is ignored; after that the
		// recommend element is absent altogether.
		assertEquals("ORCL2", ask(STREAMING, "get-instances", recommends).getChild("recommend").getChild("rowset").getChild("row").getChildText("INSTANCE"));
		assertNull(ask(SIMPLE, "set-recommend-ignore", "RECOMMED_ID", "1", "ignore", "true").getChild("error"));
		assertNull(ask(STREAMING, "get-instances", recommends).getChild("recommend"));
	}
}
