/*
 * Starts the focal point's main in a JVM of its own inside a temporary root, reads the port its
 * listener writes, then sends it alerts-settings requests through a ClientRequestor and checks the
 * answers. Each request is either a GUI-style document from request() or a ProxyMessageFactory
 * document from the two-argument forward(). Both are stamped with code pu-focal and product PF/FP
 * before sending, and the reply's root element is parsed. Every write is checked by reading the
 * setting back, either with a read request (7006, 2001, 773, 2013) or through QuickRegistry. The
 * static port is set once in startTheFocalPoint and used by every call.
 */
package com.sydalia.pulse.pulsefocal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.infra.message.entities.JaxbGetMetricCompactDetails;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alerts settings that the main forwards to a proxy's Alerts FocalPoint (ProxyDistributor's
 * GUI message, code pu-focal), sent to the focal point started by its main on a copy of the
 * installed root whose platform listener runs: the focal point takes them as the main does, the
 * metrics' activation that MetricsActivationOperator sends on (request 2052), the actions (115) and
 * the settings (118) that the operators and the GUI's requests send on.
 */
class ForwardedAlertsSettingsTest {

	/** A GUI request of the alerts settings, as the main forwards it (ProxyDistributor marks it for the focal point). */
	private static Document request(String requestId, String... attributes) {
		// Attributes must come as an even number of strings, alternating name and value:
		// ("run_mail", "true") sets run_mail="true". With an odd count, the index i + 1 runs past
		// the array on the last name and throws.
		Element request = new Element("request").setAttribute("id", requestId);
		for (int i = 0; i < attributes.length; i += 2) {
			request.setAttribute(attributes[i], attributes[i + 1]);
		}
		// The root is named GUI and carries a login-user-id of 1 ahead of the request, which is
		// the shape that forward() then stamps.
		return new Document(new Element("root").setAttribute("name", "GUI").addContent(new Element("login-user-id").setText("1")).addContent(request));
	}

	/**
	 * Needs port to be set, so it only works after startTheFocalPoint; the reply stream is parsed
	 * whole and only its root element is returned.
	 */
	private static Element forward(Document document) throws Exception {
		// Changes the caller's document in place. A document without a request child under its
		// root would throw NullPointerException here.
		document.getRootElement().getChild("request").setAttribute("code", "pu-focal").setAttribute("product", "PF/FP");
		ClientRequestor requestor = new ClientRequestor("pu-focal", "localhost", port);
		// A 30-second timeout, in milliseconds.
		requestor.setTimeout(30000);
		return new SAXBuilder().build(requestor.sendAndReceive(new ClientData(document)).getReturnedInputStream()).getRootElement();
	}

	private static Element ask(String requestId, String... attributes) throws Exception {
		return forward(request(requestId, attributes));
	}

	/** A request as ProxyMessageFactory builds it, for the proxy instances that the main then sets on it. */
	private static String forward(JaxbAlertsTabRequest request, String instanceIds) throws Exception {
		// The instance list is set on the JAXB request before it becomes a document, so it travels
		// with it; the tests pass comma-separated ids or **.
		request.setInstanceId(instanceIds);
		// Only the text of the reply's error code is returned; the tests expect "0".
		return forward(ProxyMessageFactory.getProxyRequestDocument(request)).getChild("error").getChildText("code");
	}

	@TempDir
	static Path root;
	private static RunningListener listener;
	private static Process focal;
	private static int port;

	@BeforeAll
	static void startTheFocalPoint() throws Exception {
		// The listener is started on root before the focal point's process, so it is already
		// running when that process comes up.
		listener = new RunningListener(root);
		// The child reuses this JVM's java binary and class path. It runs with root as its working
		// directory and I3_ROOT_FOLDER set to ".", so it works on the temporary copy; its stdout
		// and stderr both go to focal.out.
		focal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), FocalController.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("focal.out").toFile()).start();
		Path portFile = root.resolve("infra/listener/etc/port_PF.xml");
		// Polls up to 600 times at 100 ms, about 60 seconds. Waiting for the closing tag, not just
		// the file, keeps the read below from seeing a file whose port is not written yet.
		for (int tries = 0; tries < 600 && !(Files.exists(portFile) && new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).contains("</port>")); tries++) {
			Thread.sleep(100);
		}
		// If the wait timed out with no file, readAllBytes throws; if the file exists but holds no
		// port, the assertTrue fails.
		Matcher found = Pattern.compile("<port>(\\d+)</port>").matcher(new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8));
		assertTrue(found.find());
		port = Integer.parseInt(found.group(1));
	}

	@AfterAll
	static void stopTheFocalPoint() throws Exception {
		// Waiting for the process to exit before stopping the listener means the focal point is
		// gone before the listener it used.
		focal.destroy();
		focal.waitFor();
		listener.stop();
	}

	@Test
	void keepsTheMailSettingsThatTheMainForwards() throws Exception {
		// Request 7007 writes the mail settings, and the error code 0 is the success answer.
		assertEquals("0", ask("7007", "run_mail", "true", "mail_server", "localhost", "email_from", "alerts@example.com").getChild("error").getChildText("code"));
		// Request 7006 reads the settings back; only the first row of the rowset is checked.
		Element row = ask("7006").getChild("rowset").getChild("row");
		assertEquals("localhost", row.getChildText("MAIL_SERVER"));
		assertEquals("alerts@example.com", row.getChildText("EMAIL_FROM"));
		// and under the names that the focal point's mail action reads
		assertEquals("YES", QuickRegistry.getValue("registry/products/alerts/pulsefocal/mail/run-mail"));
		// The server key lies under alerts/mail, outside the pulsefocal branch that holds run-mail
		// and from. The run_mail value "true" is read back as YES.
		assertEquals("localhost", QuickRegistry.getValue("registry/products/alerts/mail/mail-server"));
		assertEquals("alerts@example.com", QuickRegistry.getValue("registry/products/alerts/pulsefocal/mail/from"));
	}

	@Test
	void turnsTheMetricsOnAndOffThatTheMainActivates() throws Exception {
		// 202 has no row for instance 2 yet, 201 has one; ** names every instance that holds 801
		assertEquals("0", forward(ProxyMessageFactory.createActivitySettingsProxyMessage("202", "Y"), "2"));
		assertEquals("0", forward(ProxyMessageFactory.createActivitySettingsProxyMessage("201", "N"), "1,2"));
		assertEquals("0", forward(ProxyMessageFactory.createActivitySettingsProxyMessage("801", "N"), "**"));
		// Rows are read by position, so the checks below rely on the rowset listing 201, 202 and
		// 801 in that order. The Y and N sent are read back as true and false.
		List<?> rows = ask("2001", "instance_id", "2", "technology_id", "JE").getChild("rowset").getChildren("row");
		assertEquals("201 false", ((Element) rows.get(0)).getChildText("INDICATOR_ID") + " " + ((Element) rows.get(0)).getChildText("IS_ENABLED"));
		assertEquals("202 true", ((Element) rows.get(1)).getChildText("INDICATOR_ID") + " " + ((Element) rows.get(1)).getChildText("IS_ENABLED"));
		assertEquals("801 false", ((Element) rows.get(2)).getChildText("INDICATOR_ID") + " " + ((Element) rows.get(2)).getChildText("IS_ENABLED"));
		// Instance -99 is reached only through the ** of the 801 request; the third row there must
		// read disabled too.
		assertEquals("false", ((Element) ask("2001", "instance_id", "-99", "technology_id", "JE").getChild("rowset").getChildren("row").get(2)).getChildText("IS_ENABLED"));
	}

	/**
	 * Only the action type and its parameters vary; the alert status 3, the lasting 1 and the text
	 * are the same for every action.
	 */
	private static JaxbGetMetricActionsDetails action(String type, String parameters) {
		JaxbGetMetricActionsDetails action = new JaxbGetMetricActionsDetails();
		action.setACTIONTYPE(type);
		action.setALERTSTATUS("3");
		action.setLASTING("1");
		action.setPARAMETERS(parameters);
		action.setTEXT("JVM is down");
		return action;
	}

	/**
	 * Request 773 reads the actions of one metric on one instance. The MAIL and SNMP columns are
	 * joined by a space, as in "1 1".
	 */
	private static String actions(String metricId, String instanceId) throws Exception {
		Element row = ask("773", "indicator_id", metricId, "instance_id", instanceId, "technology_id", "JE").getChild("rowset").getChild("row");
		return row.getChildText("MAIL") + " " + row.getChildText("SNMP");
	}

	@Test
	void replacesTheActionsThatTheMainConfigures() throws Exception {
		// instance 2 has a mail action on 201 already, 3 has none
		assertEquals("0", forward(ProxyMessageFactory.createActionsProxyMessage("201", "JE",
				Arrays.asList(action("MAIL", "dba@example.com"), action("SNMP", ""))), "2,3"));
		// Both instances read back 1 in the MAIL and SNMP columns, whether or not they had a mail
		// action before.
		assertEquals("1 1", actions("201", "2"));
		assertEquals("1 1", actions("201", "3"));
	}

	/**
	 * Request 2013 reads one metric's settings; the result joins sampling rate, warning and
	 * critical by spaces, as in "120 70 95".
	 */
	private static String thresholds(String metricId, String instanceId) throws Exception {
		Element row = ask("2013", "indicator_id", metricId, "instance_id", instanceId, "technology_id", "JE").getChild("rowset").getChild("row");
		return row.getChildText("SAMPLING_RATE") + " " + row.getChildText("WARNING_THRESHOLD") + " " + row.getChildText("CRITICAL_THRESHOLD");
	}

	@Test
	void takesTheSettingsThatTheMainCopiesRemovesOrSaves() throws Exception {
		// MetricsSettingsCopyOperator's copy of 201: instance 2 has settings of it, 3 has none
		JaxbGetMetricCompactDetails settings = new JaxbGetMetricCompactDetails();
		settings.setINDICATORID("201");
		settings.setINDICATORTYPE("REGULAR");
		settings.setISENABLED("Y");
		settings.setDISPLAYTYPE("1");
		// The 120, 70 and 95 set here are what thresholds() reads back as "120 70 95" on both
		// instances.
		settings.setSAMPLINGRATE("120");
		settings.setSAMPLINGPERIOD("3600");
		settings.setTIMINGBASE("0");
		settings.setIGNOREPLANNEDDOWNTIME("F");
		settings.setWARNINGTHRESHOLD("70");
		settings.setCRITICALTHRESHOLD("95");
		settings.setMINVALUETOSAMPLE("0");
		settings.setINCLUDELIST("");
		settings.setEXCLUDELIST("");
		// An empty map, so no son metrics are copied along with 201.
		Map<String, List<String>> noSons = new HashMap<String, List<String>>();
		assertEquals("0", forward(ProxyMessageFactory.createCombinedSettingsProxyMessage(settings, "JE", noSons,
				new HashMap<String, JaxbGetMetricCompactDetails>(), Boolean.TRUE, Boolean.TRUE), "2,3"));
		assertEquals("120 70 95", thresholds("201", "2"));
		assertEquals("120 70 95", thresholds("201", "3"));
		// RemoveActionsOperator's removal of the mail actions of 801
		Element rows = new Element("rows").addContent(new Element("action-type").setText("MAIL"));
		// Built by hand rather than through request(). The instance list "-99,2" is
		// comma-separated, and the action types are nested under tab, table and rows.
		Element remove = new Element("request").setAttribute("id", "118").setAttribute("key", "UPDATE_ACTIONS_TAB_TABLE").setAttribute("technology_id", "JE")
				.setAttribute("instance_id", "-99,2").setAttribute("indicator_id", "801")
				.addContent(new Element("tab").setAttribute("name", "actions").addContent(new Element("table").addContent(rows)));
		// This root carries a user element with id 1 where request() puts a login-user-id.
		assertEquals("0", forward(new Document(new Element("root").setAttribute("name", "GUI").addContent(new Element("user").setAttribute("id", "1"))
				.addContent(remove))).getChild("error").getChildText("code"));
		// "0 0" on -99: no mail action is left, and no SNMP action is there either.
		assertEquals("0 0", actions("801", "-99"));
		// the GUI's thresholds of 801 on instance 2, which UpdateMetricPropertiesHandler sends on as it got them
		Document gui = request("118", "indicator_id", "801", "instance_id", "2", "technology_id", "JE");
		Element row = new Element("row");
		// The row sends no sampling rate, only the thresholds and the lists.
		for (String[] column : new String[][] {{"CRITICAL_THRESHOLD", "85"}, {"WARNING_THRESHOLD", "60"}, {"INCLUDE_LIST", ""}, {"EXCLUDE_LIST", ""}, {"MIN_VALUE_TO_SAMPLE", "0"}}) {
			row.addContent(new Element(column[0]).setText(column[1]));
		}
		gui.getRootElement().getChild("request").addContent(new Element("table").addContent(new Element("rows").addContent(row)));
		assertEquals("0", forward(gui).getChild("error").getChildText("code"));
		// 60 and 85 come from the row. The sampling rate of 30 was not sent, so it is the value
		// the focal point already held.
		assertEquals("30 60 85", thresholds("801", "2"));
	}
}

