package com.sydalia.pulse.pulsefocal.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sydalia.pulse.pulsefocal.action.mom.MomIntegrationManager;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program, message box, MOM and SCOM actions of a metric that turns red, run by the alerts
 * focal point in a JVM of its own whose working folder is a copy of the installed root (the
 * actions use ./products/pulse/...): the program is a script in its user programs, the point
 * program one that the listener of the instance's server (this machine) runs, the MOM connector
 * service one on this machine.
 */
class FocalActionsTest {

	@TempDir
	static Path root;
	static String output;
	static final List<String> momCalls = new ArrayList<String>();

	/** The focal point's start, as far as the actions need it, then node 105's CPU Usage turning red. */
	public static void main(String[] args) throws Exception {
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		PulseFocalTestNodes.startLogger();
		Util.pulseInit();
		new FocalController() {
			{
				initAvailabilityStatus();
			}
		};
		new DataController().init();
		InstanceAppCache.getInstance().updateInstanceAppCache();
		LogicController.actionManager = new ActionManager();
		LogicController.actionManager.init();

		Nodes.updateSample(sample("0", "10"));
		Elements settings = PulseFocalTestNodes.sample("105", "20901", "CPU Usage", "0", "10");
		settings.server_machine_name = "localhost";
		settings.isActionsChanged = true;
		for (String[] action : new String[][] { { Metric.PF_PROGRAM_ACTION, "mark.sh $METRIC_NAME" },
				{ Metric.PP_PROGRAM_ACTION, "point.sh $INSTANCE_NAME" },
				{ Metric.MSGBOX_ACTION, "CPU of db1 is critical" }, { Metric.MOM_ACTION, "" }, { Metric.SCOM_ACTION, "" } }) {
			ActionDefinition definition = new ActionDefinition();
			definition.m_actionType = action[0];
			definition.m_definitionText = action[1];
			definition.m_alertStatus = String.valueOf(Metric.RED_ALERT);
			definition.m_lastingPeriod = "0";
			settings.action.add(definition);
		}
		Nodes.updateMetric(settings);
		Nodes.updateSample(sample("2", "95"));

		File scom = new File("products/pulse/userprograms/precise_alerts_0.csv");
		for (int i = 0; i < 600 && !(scom.exists() && messages().length() > 0 && new File("marked").exists()
				&& new File("pointed").exists()
				&& MomIntegrationManager.getInstance().getInsertionStatus() == 1); i++) {
			Thread.sleep(100);
		}
		System.out.println("MESSAGES " + messages());
		System.exit(0);
	}

	private static Elements sample(String alert, String value) {
		Elements sample = PulseFocalTestNodes.sample("105", "20901", "CPU Usage", alert, value);
		sample.instance_id = "55";
		sample.server_machine_name = "localhost";
		return sample;
	}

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
		HttpServer mom = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mom.createContext("/connectorserviceV2.asmx", exchange -> {
			String action = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*/|\"", "");
			momCalls.add(action + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + action
					+ "Response xmlns=\"http://www.microsoft.com/EnterpriseManagement/Mom/Connector/V2\"><" + action
					+ "Result><failedAlerts/></" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>")
							.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		mom.start();
		RunningListener listener = new RunningListener(root);
		try {
			Path programs = root.resolve("products/pulse/userprograms");
			Files.write(programs.resolve("mark.sh"), "#!/bin/sh\necho \"$# $1\" > marked\n".getBytes(StandardCharsets.UTF_8));
			programs.resolve("mark.sh").toFile().setExecutable(true);
			Files.write(programs.resolve("point.sh"), "#!/bin/sh\necho \"$# $1\" > pointed\n".getBytes(StandardCharsets.UTF_8));
			programs.resolve("point.sh").toFile().setExecutable(true);
			Path registry = root.resolve("products/i3fp/registry/products/alerts");
			Files.write(registry.resolve("pulsefocal.xml"), ("<pulsefocal><mom><run-mom>YES</run-mom></mom>"
					+ "<scom><run-scom>YES</run-scom></scom></pulsefocal>").getBytes(StandardCharsets.UTF_8));
			Files.write(registry.resolve("mom.xml"), ("<mom><pf><status>1</status><server>localhost</server><port>"
					+ mom.getAddress().getPort() + "</port><domain>corp</domain><user>ops</user><guid>6f1d2c3b</guid></pf></mom>")
							.getBytes(StandardCharsets.UTF_8));
			output = InstalledRoot.run(root, FocalActionsTest.class);
		} finally {
			listener.stop();
			mom.stop(0);
		}
	}

	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	void theProgramActionRunsItsUserProgramWithTheMetricsNameAsOneArgument() throws Exception {
		assertEquals("1 CPU Usage\n", new String(Files.readAllBytes(root.resolve("marked")), StandardCharsets.UTF_8), output);
	}

	@Test
	void thePointProgramActionRunsItsUserProgramThroughTheListenerOfTheInstancesServer() throws Exception {
		assertEquals("1 db1\n", new String(Files.readAllBytes(root.resolve("pointed")), StandardCharsets.UTF_8), output);
	}

	@Test
	void theMessageActionKeepsItsMessageInTheAlertsDatabase() {
		assertTrue(output.contains("MESSAGES 105,20901,55,2,CPU of db1 is critical;"), output);
	}

	@Test
	void theMomActionInsertsTheAlertAtTheMomServer() {
		String red = momCalls.get(momCalls.size() - 1);
		assertTrue(red.startsWith("InsertAlerts ") && red.contains("CPU Usage of Oracle instance db1 on localhost is Critical, value 95.0."),
				momCalls.toString());
	}

	@Test
	void theScomActionWritesItsLineForTheOperationsManager() throws Exception {
		String lines = new String(Files.readAllBytes(root.resolve("products/pulse/userprograms/precise_alerts_0.csv")),
				StandardCharsets.UTF_8);
		assertTrue(lines.startsWith("precise,CPU Usage,localhost,db1,Critical,"), lines);
	}
}
