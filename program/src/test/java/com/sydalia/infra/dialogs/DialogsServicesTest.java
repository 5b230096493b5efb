/*
 * Each test drives the definition dialogs over the wire: ask and send wrap a method and its
 * queries in a dialogs-request document, post it with ClientRequestor to the class-wide listener
 * on localhost and parse the answer's root element. On top of them, save stores a new definition,
 * list reads the definitions of one technology with the error code checked, and describe flattens
 * that list to one string the tests compare. The listener and its root live for the whole class,
 * so what one test saves stays for the others unless it deletes it. The location, group and
 * performance tests delete as their last step and confirm it with an empty list.
 */
package com.sydalia.infra.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.dialogs.grouping.GroupDialog;
import com.sydalia.infra.dialogs.locations.LocationsDialog;
import com.sydalia.infra.dialogs.sla.AvailabilitySlaDialog;
import com.sydalia.infra.dialogs.sla.PerformanceSlaDialog;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The definition dialogs (locations, grouping, performance and availability SLAs) as the focal
 * point's listener serves them on a copy of the installed root: a definition saved with its rules
 * comes back in the list, and the rules that guard a save refuse it (an empty node is "no node"). The grouping
 * and SLA screens list the technologies that the files under products/i3fp/dialogs/etc describe (J2EE's ship, and list it
 * once a J2EE collector monitors an instance).
 */
class DialogsServicesTest {

	/**
	 * One listener, started once for the class, serves every request here; its port feeds
	 * ClientRequestor, and its root is where the grouping test writes technology files.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * Sends as user 1, the user whose saves and deletes the tests expect to succeed; the tests
	 * pass user 2 explicitly where they expect a refusal.
	 */
	private static Element ask(String service, String method, String queries) throws Exception {
		return ask("1", service, method, queries);
	}

	/**
	 * The method travels inside meta-data with an empty last_updated, and queries is spliced in as
	 * raw XML after it, so callers must pass well-formed fragments; user is spliced in unescaped
	 * as well.
	 */
	private static Element ask(String user, String service, String method, String queries) throws Exception {
		return send(service, "<dialogs-request><login-user-id>" + user + "</login-user-id><queries><meta-data><method>" + method
				+ "</method><last_updated/></meta-data>" + queries + "</queries></dialogs-request>");
	}

	/**
	 * The request string is parsed to a JDOM document before sending, so malformed XML fails here
	 * with a parse exception rather than at the listener; the reply stream is parsed the same way
	 * and only its root element is returned.
	 */
	private static Element send(String service, String request) throws Exception {
		ClientData answer = new ClientRequestor(service, "localhost", listener.port)
				.sendAndReceive(new ClientData(new SAXBuilder().build(new StringReader(request))));
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement();
	}

	private static String parameters(String id, String... nameValues) {
		StringBuilder xml = new StringBuilder("<parameters id=\"" + id + "\">");
		for (int i = 0; i < nameValues.length; i += 2)
			xml.append("<parameter name=\"").append(nameValues[i]).append("\" value=\"").append(nameValues[i + 1]).append("\"/>");
		return xml.append("</parameters>").toString();
	}

	/** A new definition (no old form) with the given rules, each a value1. */
	private static Element save(String service, String definition, String... rules) throws Exception {
		// A rule that already starts with '<' is taken as a whole parameters fragment; any other
		// string becomes a value1 parameter whose id is -1, -2 and so on by position, so save(s,
		// d, "a", "b") sends ids -1 and -2.
		StringBuilder newRules = new StringBuilder();
		for (int i = 0; i < rules.length; i++)
			newRules.append(rules[i].startsWith("<") ? rules[i] : parameters("-" + (i + 1), "value1", rules[i]));
		// setDefinition gets the definition and its rules as two separate old/new pairs; the rules
		// part is sent even when there are no rules, as an empty new element.
		return ask(service, "setDefinition", "<definition><old/><new>" + definition + "</new></definition><rules><old/><new>"
				+ newRules + "</new></rules>");
	}

	/**
	 * Assumes the answer carries an error element with a code child, whose "0" the tests treat as
	 * success; an answer without an error element throws NullPointerException here.
	 */
	private static String code(Element answer) {
		return answer.getChild("error").getChildText("code");
	}

	/**
	 * The technology parameter picks which definitions are listed; the code is asserted to be 0
	 * before the definitions element is returned, so a failing list stops the test here rather
	 * than in describe.
	 */
	private static Element list(String service, String technology) throws Exception {
		Element answer = ask(service, "getDefinitionsList", "<predefined-request><parameters><parameter name=\"technology\" value=\""
				+ technology + "\"/></parameters></predefined-request>");
		assertEquals("0", code(answer));
		return answer.getChild("definitions");
	}

	private static String describe(Element definitions, String... attributes) {
		StringBuilder text = new StringBuilder();
		for (Object d : definitions.getChildren("definition")) {
			Element definition = (Element) d;
			for (String attribute : attributes)
				text.append(definition.getAttributeValue(attribute)).append(' ');
			// Definitions without a rules element, such as the availability ones, add nothing
			// between their attributes and the ';'.
			if (definition.getChild("rules") != null)
				for (Object r : definition.getChild("rules").getChildren("rule"))
					text.append('[').append(((Element) r).getAttributeValue("value1")).append(' ')
							.append(((Element) r).getAttributeValue("value2")).append(']');
			text.append(';');
		}
		return text.toString();
	}

	@Test
	void locationsKeepTheirIpRangesAndRefuseAnOverlapOrADefinitionWithoutANode() throws Exception {
		// The office is reused below: saved first with two ranges, then sent again as another new
		// definition with a range of its own.
		String office = parameters("-1", "name", "Head office", "proxy_alias", "main");
		// Ids -1 and -2 mark both ranges as new; the list shows them kept in the order sent.
		Element saved = save(LocationsDialog.SERVICE_ID, office, parameters("-1", "value1", "10.0.0.1", "value2", "10.0.0.255"),
				parameters("-2", "value1", "10.0.1.1", "value2", "10.0.1.255"));
		assertEquals("0", code(saved));
		assertEquals("Head office main [10.0.0.1 10.0.0.255][10.0.1.1 10.0.1.255];",
				describe(list(LocationsDialog.SERVICE_ID, "IN"), "name", "proxy_alias"));

		String branch = parameters("-1", "name", "Branch", "proxy_alias", "main");
		assertEquals("11133", code(save(LocationsDialog.SERVICE_ID, branch, parameters("-1", "value1", "10.0.0.128", "value2", "10.0.2.1"))));
		assertEquals("11132", code(save(LocationsDialog.SERVICE_ID, office, parameters("-1", "value1", "10.9.0.1", "value2", "10.9.0.9"))));
		// The range is free and the name differs from the saved one, so only the empty proxy_alias
		// sets this refusal apart from a successful save.
		assertEquals("11145", code(save(LocationsDialog.SERVICE_ID, parameters("-1", "name", "Branch", "proxy_alias", ""),
				parameters("-1", "value1", "10.9.0.1", "value2", "10.9.0.9"))));

		// The id the listener assigned comes back under the save answer's definition element, and
		// it is all the delete request needs.
		String id = saved.getChild("definition").getAttributeValue("id");
		String delete = "<predefined-request><parameters><parameter name=\"id\" value=\"" + id + "\"/></parameters></predefined-request>";
		assertEquals("17859", code(ask("2", LocationsDialog.SERVICE_ID, "deleteDefinition", delete))); // the guest
		// The list is unchanged after the refused delete, so the refusal removed nothing.
		assertEquals("Head office main [10.0.0.1 10.0.0.255][10.0.1.1 10.0.1.255];",
				describe(list(LocationsDialog.SERVICE_ID, "IN"), "name", "proxy_alias"));
		// The same delete as user 1 succeeds and the list is then empty, leaving the shared
		// listener without the locations this test added.
		Element deleted = ask(LocationsDialog.SERVICE_ID, "deleteDefinition", delete);
		assertEquals("0", code(deleted));
		assertEquals("", describe(list(LocationsDialog.SERVICE_ID, "IN"), "name"));
	}

	/** A rule holding a wildcard character is saved in the wildcard mode (2), a plain one in mode 1; the wildcard * is stored as %. */
	@Test
	void groupsKeepTheirRulesAndAValueBelongsToOneGroupOnly() throws Exception {
		// The group's entity and source come back as list attributes; it is found by listing
		// technology JE, the same value as its source.
		String shop = parameters("-1", "name", "Shop servers", "proxy_alias", "main", "entity", "server", "source", "JE");
		// app-host is stored in mode 1 and app* in mode 2 as app%, as the method comment says, but
		// db_host also comes back in mode 2, so the underscore counts as a wildcard character too.
		Element saved = save(GroupDialog.SERVICE_ID, shop, "app-host", "db_host", "app*");
		assertEquals("0", code(saved));
		assertEquals("Shop servers server JE [app-host 1][db_host 2][app% 2];", describe(list(GroupDialog.SERVICE_ID, "JE"), "name", "entity", "source"));

		String other = parameters("-1", "name", "Other servers", "proxy_alias", "main", "entity", "server", "source", "JE");
		// Other servers claims app-host, already a rule of Shop servers, and is refused.
		assertEquals("11135", code(save(GroupDialog.SERVICE_ID, other, "app-host")));

		String delete = "<predefined-request><parameters><parameter name=\"id\" value=\"" + saved.getChild("definition").getAttributeValue("id")
				+ "\"/></parameters></predefined-request>";
		assertEquals("17859", code(ask("2", GroupDialog.SERVICE_ID, "deleteDefinition", delete))); // the guest
		// The refused delete by user 2 leaves the group and all three rules listed.
		assertEquals("Shop servers server JE [app-host 1][db_host 2][app% 2];", describe(list(GroupDialog.SERVICE_ID, "JE"), "name", "entity", "source"));
		// Deleting as user 1 empties the JE list again.
		assertEquals("0", code(ask(GroupDialog.SERVICE_ID, "deleteDefinition", delete)));
		assertEquals("", describe(list(GroupDialog.SERVICE_ID, "JE"), "name"));
	}

	/** The screen keeps a technology that the user may administer and whose agents are connected; an empty ALL_OF needs none. */
	@Test
	void theGroupingScreenListsTheTechnologiesThatTheUserMayAdministerWithTheirAgentsConnected() throws Exception {
		// The technology files go into the listener's own root so that it reads them when it
		// answers the init request; Files.write needs the grouping folder to exist already.
		Path grouping = listener.root.resolve("products/i3fp/dialogs/etc/grouping");
		Files.write(grouping.resolve("je_grouping.xml"),
				"<TECHNOLOGY type='JE'><SERVER_SIDE_DATA><ALL_OF/></SERVER_SIDE_DATA></TECHNOLOGY>".getBytes(StandardCharsets.UTF_8));
		// OR's condition is a connected OR agent of installation CL, and OR is absent from user
		// 1's screen, so no such agent is connected on this root.
		Files.write(grouping.resolve("or_grouping.xml"), "<TECHNOLOGY type='OR'><SERVER_SIDE_DATA><CONNECTED_AGENT product='OR' installation='CL'/>"
				.concat("</SERVER_SIDE_DATA></TECHNOLOGY>").getBytes(StandardCharsets.UTF_8));
		assertEquals("[JE]", technologiesOnTheGroupingScreen("1"));
		// User 2 gets an empty list although JE's condition holds, so the user's rights filter the
		// screen apart from the agent check.
		assertEquals("[]", technologiesOnTheGroupingScreen("2"));
	}

	/**
	 * Sends an init element instead of queries, so no meta-data method travels; the technologies
	 * come from the first SCREEN's first TAB, and their types are returned in document order as a
	 * list's text, such as [JE].
	 */
	private static String technologiesOnTheGroupingScreen(String user) throws Exception {
		Element answer = send(GroupDialog.SERVICE_ID, "<dialogs-request><login-user-id>" + user + "</login-user-id><init/></dialogs-request>");
		assertEquals("0", code(answer));
		List<String> types = new ArrayList<String>();
		for (Object technology : answer.getChild("SCREEN").getChild("TAB").getChildren("TECHNOLOGY"))
			types.add(((Element) technology).getAttributeValue("type"));
		return types.toString();
	}

	@Test
	void performanceSlasKeepTheirThresholdsAndRulesAndNeedANodeAndAnAdministratorToBeSavedOrDeleted() throws Exception {
		// red 5 and yellow 3 come back as list attributes; entity, sla_type and activity_type are
		// sent but not checked.
		String checkout = parameters("-1", "name", "Checkout", "proxy_alias", "main", "entity", "TRAN", "technology", "JE", "sla_type", "S",
				"activity_type", "1", "red", "5", "yellow", "3");
		// The single rule checkout holds no wildcard, so it is listed as [checkout 1].
		Element saved = save(PerformanceSlaDialog.SERVICE_ID, checkout, "checkout");
		assertEquals("0", code(saved));
		assertEquals("Checkout JE 5 3 [checkout 1];", describe(list(PerformanceSlaDialog.SERVICE_ID, "JE"), "name", "technology", "red", "yellow"));

		// Same fields as checkout apart from the name Cart and an empty proxy_alias.
		String noNode = parameters("-1", "name", "Cart", "proxy_alias", "", "entity", "TRAN", "technology", "JE", "sla_type", "S", "activity_type", "1",
				"red", "5", "yellow", "3");
		// The empty node is refused with the same code the locations screen gives.
		assertEquals("11145", code(save(PerformanceSlaDialog.SERVICE_ID, noNode, "cart")));
		// the seed's guest (user 2) holds no role
		assertEquals("17859", code(ask("2", PerformanceSlaDialog.SERVICE_ID, "setDefinition", "<definition><old/><new>" + checkout
				+ "</new></definition><rules><old/><new/></rules>")));
		String delete = "<predefined-request><parameters><parameter name=\"id\" value=\"" + saved.getChild("definition").getAttributeValue("id")
				+ "\"/></parameters></predefined-request>";
		// User 2's delete is refused as well, and the list still holds Checkout with its
		// thresholds and rule.
		assertEquals("17859", code(ask("2", PerformanceSlaDialog.SERVICE_ID, "deleteDefinition", delete)));
		assertEquals("Checkout JE 5 3 [checkout 1];", describe(list(PerformanceSlaDialog.SERVICE_ID, "JE"), "name", "technology", "red", "yellow"));
		// Only user 1's delete clears the JE list.
		assertEquals("0", code(ask(PerformanceSlaDialog.SERVICE_ID, "deleteDefinition", delete)));
		assertEquals("", describe(list(PerformanceSlaDialog.SERVICE_ID, "JE"), "name"));
	}

	/** The seed's shop-jvm (instance 2) holds availability thresholds 95 and 98. */
	@Test
	void availabilitySlasOfATechnologyAreListedAndUpdated() throws Exception {
		// Availability definitions carry no rules element, and red and yellow are printed in
		// exponent form, 95.0E0, the form the update's old half repeats below.
		assertEquals("shop-jvm 95.0E0 98.0E0 ;", describe(list(AvailabilitySlaDialog.SERVICE_ID, "JE"), "name", "red", "yellow"));
		// No OR instance holds an availability SLA, so its list is empty.
		assertEquals("", describe(list(AvailabilitySlaDialog.SERVICE_ID, "OR"), "name"));

		// The update sends both halves under the same id 50, the old one matching the current
		// values, and no rules part; the new values 90 and 97 come back as 90.0E0 and 97.0E0.
		Element updated = ask(AvailabilitySlaDialog.SERVICE_ID, "setDefinition", "<definition><old>"
				+ parameters("50", "name", "shop-jvm", "red", "95.0E0", "yellow", "98.0E0", "proxy_alias", "main") + "</old><new>"
				+ parameters("50", "name", "shop-jvm", "red", "90", "yellow", "97", "proxy_alias", "main") + "</new></definition>");
		assertEquals("0", code(updated));
		assertEquals("shop-jvm 90.0E0 97.0E0 ;", describe(list(AvailabilitySlaDialog.SERVICE_ID, "JE"), "name", "red", "yellow"));
	}
}
