/*
 * The @BeforeAll stands up fakes for every outside party the actions reach (a SOAP endpoint for
 * MOM, a UDP socket for traps, a running listener for the point program), writes the user scripts
 * and the MOM and SCOM registry settings, then runs main in the copied root with the trap port as
 * args[0]. main stores the actions before it starts node 7 and sends the samples, then polls for
 * their traces and prints the stored messages before exiting. The static fields carry what the run
 * left (printed output, MOM calls, trap text) to the tests, which only read them and the files in
 * the root.
 */
package com.sydalia.pulse.pulsefocal.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sydalia.alerts.settings.cli.AlertsCliDriverTest;
import com.sydalia.alerts.settings.handlers.AlertsGUIServer;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.pulse.pulsefocal.action.mom.MomIntegrationManager;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.inform.PointsManager;
import com.sydalia.pulse.pulsefocal.snmp.PulseSNMPTrapSender;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.XmlManager;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.io.File;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program, message box, MOM, SCOM and SNMP actions of a metric that turns red, stored as a
 * user stores them (the metric-settings command line's configure-actions, on the Availability
 * metrics of the Test environment) and run by the alerts focal point in a JVM of its own whose
 * working folder is a copy of the installed root (the actions use ./products/pulse/...): node 7
 * (JVM availability of shop-jvm) starts as its InformPoint starts it (request 21), then a green
 * and a red sample (22). The program is a script in its user programs, the point program one that
 * the listener of the instance's server (this machine) runs, the MOM connector service one on this
 * machine, the trap goes to a UDP socket of this machine.
 */
class FocalActionsTest {

	@TempDir
	static Path root;
	/**
	 * The text InstalledRoot.run returns for main's run; it holds the MESSAGES line main prints
	 * and is the failure message of most tests.
	 */
	static String output;
	/**
	 * Each fake MOM call as its SOAP action name, a space and the request body, in arrival order;
	 * the last one is taken as the red sample's insertion.
	 */
	static final List<String> momCalls = new ArrayList<String>();
	/**
	 * The first datagram that reached the receiver, read only after main has run; the socket keeps
	 * it queued until then.
	 */
	static String trap;

	/** The focal point's start, as far as the actions need it, the actions stored, then node 7 starting and its JVM availability turning red. */
	public static void main(String[] args) throws Exception {
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		// Started before Util.pulseInit and the controllers, which take the logger when they load.
		PulseFocalTestNodes.startLogger();
		Util.pulseInit();
		// Its initializer block calls initAvailabilityStatus once the controller's constructor has
		// run; the instance itself is not kept.
		new FocalController() {
			{
				initAvailabilityStatus();
			}
		};
		new DataController().init();
		InstanceAppCache.getInstance().updateInstanceAppCache();
		PulseSnmpController.getPulseSnmpController(null);
		PulseSnmpController.RUN_SNMP = "YES";
		PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_HOST = "127.0.0.1";
		PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_PORT = Integer.valueOf(args[0]);
		// The action manager, reports handler and points manager are placed in their static fields
		// before any request below is handled.
		LogicController.actionManager = new ActionManager();
		LogicController.actionManager.init();
		LogicController.reportsHandler = new ReportsHandler();
		LogicController.reportsHandler.init();
		InformController.pointsManager = new PointsManager();

		// the seed's mail action of shop-jvm's JVM availability goes, the others are stored
		String[] metrics = { "metric-settings-action", "configure-actions", "filter-instances-by-environment", "Test", "metric-set", "Availability" };
		// Critical with reoccurrence 1, so the single red sample at the end is enough to run each
		// of the three actions below.
		String[] red = { "action-alert-level", "critical", "action-alert-reoccurrence", "1" };
		// The program actions pass $METRIC_NAME and $INSTANCE_NAME, which the tests expect to
		// arrive as one argument each; one runs on the alerts focal point, the other on the
		// instance's server.
		for (String[] action : new String[][] { { "action-type", "program", "action-program", "mark.sh $METRIC_NAME", "action-program-server", "alerts-focal" },
				{ "action-type", "program", "action-program", "point.sh $INSTANCE_NAME", "action-program-server", "instance" },
				{ "action-type", "message", "action-program", "JVM of shop-jvm is down" } })
			store(concat(metrics, concat(red, action)));
		// MOM and SNMP are stored with no alert level, with the inform-on-level-changing flag set
		// instead.
		for (String type : new String[] { "mom", "snmp" })
			store(concat(metrics, new String[] { "action-type", type, "action-inform-mom-snmp-on-level-changing", "true" }));
		// Reusing metrics is harmless because each earlier store got a copy from concat; its
		// second value is now remove-actions, which drops the mail action.
		metrics[1] = "remove-actions";
		store(concat(metrics, new String[] { "action-types", "mail" }));
		// SCOM, which the command line doesn't offer, as the main forwards the GUI's actions of a metric (request 115)
		JaxbGetMetricActionsDetails scom = new JaxbGetMetricActionsDetails();
		scom.setACTIONTYPE(Metric.SCOM_ACTION);
		scom.setALERTSTATUS("1");
		scom.setLASTING("0");
		scom.setPARAMETERS("");
		scom.setTEXT("");
		JaxbAlertsTabRequest actions = ProxyMessageFactory.createActionsProxyMessage("201", "JE", Arrays.asList(scom));
		actions.setInstanceId("2");
		Document forwarded = ProxyMessageFactory.getProxyRequestDocument(actions);
		forwarded.getRootElement().getChild("request").setAttribute("code", "pu-focal");
		HandlerRequests.call(new AlertsGUIServer(), "pu-focal", forwarded);

		// Request 21 starts node 7 before its samples are handled; the green sample (alert 0,
		// value 10) comes first, so the red one (alert 2, value 95) is a change of level.
		XmlManager point = new XmlManager();
		point.handle(request("<request id=\"21\" node_id=\"7\" instance_id=\"2\" instance_name=\"shop-jvm\" server_machine_name=\"localhost\""
				+ " technology_id=\"6\" point_installation_id=\"1\"/>"));
		point.handle(request(sample("0", "10")));
		// The pause makes the red sample's millisecond times later than the green one's, since
		// sample reads its times from the clock.
		Thread.sleep(1000);
		point.handle(request(sample("2", "95")));

		// Polls every 100 ms for at most 600 tries, about a minute, until the SCOM file, a stored
		// message, both script files and a MOM insertion status of 1 are all there; after the
		// minute it goes on regardless, and the tests then fail on what is missing.
		File scomLines = new File("products/pulse/userprograms/precise_alerts_0.csv");
		for (int i = 0; i < 600 && !(scomLines.exists() && messages().length() > 0 && new File("marked").exists()
				&& new File("pointed").exists()
				&& MomIntegrationManager.getInstance().getInsertionStatus() == 1); i++) {
			Thread.sleep(100);
		}
		// The MESSAGES line is how the message action's rows reach the tests; System.exit then
		// ends this JVM with status 0 whatever threads are still running.
		System.out.println("MESSAGES " + messages());
		System.exit(0);
	}

	/** The metric-settings command line's request, as the listener hands it to the main. */
	private static void store(String[] parameters) throws Exception {
		// An error child in the answer makes main print its description and exit with 1, so the
		// @BeforeAll's output shows why a store was refused.
		Element error = AlertsCliDriverTest.run(parameters).getChild("error");
		if (error != null) {
			System.out.println(error.getChildText("description"));
			System.exit(1);
		}
	}

	/**
	 * Builds a new array holding first's items, then second's; neither input is changed, so
	 * callers can reuse them.
	 */
	private static String[] concat(String[] first, String[] second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/**
	 * Wraps the request elements in the POINT root an InformPoint sends and parses them with JDOM.
	 */
	private static Document request(String requests) throws Exception {
		return new SAXBuilder().build(new StringReader("<root name=\"POINT\">" + requests + "</root>"));
	}

	/** A sample of node 7's JVM availability, as its InformPoint sends it. */
	private static String sample(String alert, String value) {
		// All three times of a sample are the same clock reading.
		String time = String.valueOf(System.currentTimeMillis());
		return "<request id=\"22\" is_urgent=\"Y\" node_id=\"7\" instance_id=\"2\" indicator_id=\"201\" sample_reason=\"REG\" value=\"" + value
				+ "\" alert=\"" + alert + "\" is_list=\"N\" total_items=\"0\" is_parent=\"N\" sample_range_start_time=\"" + time
				+ "\" sample_range_end_time=\"" + time + "\" actual_sample_time=\"" + time + "\" point_installation_id=\"1\"/>";
	}

	/**
	 * Reads every row of ALERTS_MESSAGES as node, metric, instance, alert and text joined by
	 * commas, each row ended by a semicolon, e.g. 7,201,2,2,JVM of shop-jvm is down; the
	 * connection is given back even if the query fails.
	 */
	private static String messages() throws Exception {
		StringBuilder rows = new StringBuilder();
		Connection con = DataController.getConnection();
		try {
			ResultSet rs = con.createStatement().executeQuery(
					"select NODE_ID, INDICATOR_ID, INSTANCE_ID, ALERT, MESSAGE_TEXT from ALERTS_MESSAGES");
			while (rs.next())
				rows.append(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + ","
						+ rs.getString(5) + ";");
		} finally {
			DataController.freeConnection(con);
		}
		return rows.toString();
	}

	@BeforeAll
	static void aSampleTurnsTheMetricRedAtTheFocalPoint() throws Exception {
		// The fake MOM connector listens on loopback at an ephemeral port, which mom.xml below is
		// given.
		HttpServer mom = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mom.createContext("/connectorserviceV2.asmx", exchange -> {
			// Keeps the SOAPAction header's last path part with quotes removed, so a quoted
			// .../InsertAlerts becomes InsertAlerts; the answer is that action's Response with an
			// empty failedAlerts list.
			String action = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*/|\"", "");
			momCalls.add(action + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + action
					+ "Response xmlns=\"http://www.microsoft.com/EnterpriseManagement/Mom/Connector/V2\"><" + action
					+ "Result><failedAlerts/></" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>")
							.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length is sent up front, so the body is written once in full and the exchange
			// closed.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		mom.start();
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Serves the point program action, whose script runs through the listener of the
		// instance's server, this machine.
		RunningListener listener = new RunningListener(root);
		try {
			Path programs = root.resolve("products/pulse/userprograms");
			// Each script writes its argument count and first argument to a file in its working
			// folder, so reading "1 JVM availability" proves the name with its space came as one
			// argument.
			Files.write(programs.resolve("mark.sh"), "#!/bin/sh\necho \"$# $1\" > marked\n".getBytes(StandardCharsets.UTF_8));
			programs.resolve("mark.sh").toFile().setExecutable(true);
			Files.write(programs.resolve("point.sh"), "#!/bin/sh\necho \"$# $1\" > pointed\n".getBytes(StandardCharsets.UTF_8));
			programs.resolve("point.sh").toFile().setExecutable(true);
			Path registry = root.resolve("products/i3fp/registry/products/alerts");
			// Turns on the MOM and SCOM actions of the alerts focal point; mom.xml points the MOM
			// connector at the fake server.
			Files.write(registry.resolve("pulsefocal.xml"), ("<pulsefocal><mom><run-mom>YES</run-mom></mom>"
					+ "<scom><run-scom>YES</run-scom></scom></pulsefocal>").getBytes(StandardCharsets.UTF_8));
			Files.write(registry.resolve("mom.xml"), ("<mom><pf><status>1</status><server>localhost</server><port>"
					+ mom.getAddress().getPort() + "</port><domain>corp</domain><user>ops</user><guid>6f1d2c3b</guid></pf></mom>")
							.getBytes(StandardCharsets.UTF_8));
			// Runs main with the trap port as its only argument and keeps its output; the trap is
			// read afterwards from the receiver's queue, trap waiting up to 10 seconds for it.
			output = InstalledRoot.run(root, FocalActionsTest.class, String.valueOf(receiver.getLocalPort()));
			trap = ActionManagerTest.trap(receiver);
		} finally {
			// Done whatever happened, so a failed run leaves no socket, listener or server open
			// behind the tests.
			receiver.close();
			listener.stop();
			mom.stop(0);
		}
	}

	/**
	 * Copies the stream in 4096-byte chunks, stopping when read returns -1 at its end.
	 */
	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	void theProgramActionRunsItsUserProgramWithTheMetricsNameAsOneArgument() throws Exception {
		// One argument, the metric's name with its space, as $METRIC_NAME expanded.
		assertEquals("1 JVM availability\n", new String(Files.readAllBytes(root.resolve("marked")), StandardCharsets.UTF_8), output);
	}

	@Test
	void thePointProgramActionRunsItsUserProgramThroughTheListenerOfTheInstancesServer() throws Exception {
		// shop-jvm came as $INSTANCE_NAME, the script having run through the listener.
		assertEquals("1 shop-jvm\n", new String(Files.readAllBytes(root.resolve("pointed")), StandardCharsets.UTF_8), output);
	}

	@Test
	void theMessageActionKeepsItsMessageInTheAlertsDatabase() {
		// Node 7, metric 201, instance 2, alert 2 of the red sample, then the stored text.
		assertTrue(output.contains("MESSAGES 7,201,2,2,JVM of shop-jvm is down;"), output);
	}

	@Test
	void theMomActionInsertsTheAlertAtTheMomServer() {
		// The last call must be the red sample's InsertAlerts, naming metric, technology,
		// instance, host, level and the value 95 as 95.0.
		String red = momCalls.get(momCalls.size() - 1);
		assertTrue(red.startsWith("InsertAlerts ") && red.contains("JVM availability of Java EE instance shop-jvm on localhost is Critical, value 95.0."),
				momCalls.toString());
	}

	@Test
	void theScomActionWritesItsLineForTheOperationsManager() throws Exception {
		// The same file main waits for before it exits.
		String lines = new String(Files.readAllBytes(root.resolve("products/pulse/userprograms/precise_alerts_0.csv")),
				StandardCharsets.UTF_8);
		assertTrue(lines.startsWith("precise,JVM availability,localhost,shop-jvm,Critical,"), lines);
	}

	@Test
	void theSnmpActionSendsItsTrapToTheTrapDestination() {
		// Each field must appear in the trap's text; main's output is shown on failure.
		for (String field : new String[] { "JVM availability", "shop-jvm", "Java EE", "localhost", "95" })
			assertTrue(trap != null && trap.contains(field), field + " " + output);
	}
}
