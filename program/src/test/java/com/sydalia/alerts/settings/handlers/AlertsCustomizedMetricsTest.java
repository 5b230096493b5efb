package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI's customized metric (113 creates it, 111 deletes it) and its metrics activation (119
 * disables all metrics, 120 enables the availability ones), asked of the main's listener as the GUI
 * asks them, on the focal point's full start with the alerts focal point running: the metrics list
 * (2001) shows what they changed, at the main and, once the main's queue has handed each on, at the
 * alerts focal point (pu-focal), which takes the main's metric id and hands nothing on again.
 */
class AlertsCustomizedMetricsTest {

	/**
	 * Set by the test before any request; ask takes the encryption folder from it.
	 */
	private static Path root;
	private static int focalPort;

	private static Element ask(ClientRequestor requestor, Element request) throws Exception {
		requestor.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
		// This local root shadows the folder field, which is read just above. The request is
		// wrapped as the GUI sends it, logged in as user 1.
		Element root = new Element("root").setAttribute("name", "GUI").addContent(new Element("login-user-id").setText("1")).addContent(request);
		ClientData answer = requestor.sendAndReceive(new ClientData(new Document(root)));
		Element rowsets = new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement();
		// Any error code but "0" fails the test.
		assertEquals("0", rowsets.getChild("error").getChildText("code"));
		return rowsets.getChild("rowset");
	}

	private static Element ask(Element request) throws Exception {
		return ask(new ClientRequestor(AlertsGUIServer.SERVICE_ID, "/main"), request);
	}

	/** The JE metrics of the instance at the main, or at the alerts focal point on the port, each as id:enabled. */
	private static List<String> metrics(String instanceId, int focalPort) throws Exception {
		List<String> metrics = new ArrayList<String>();
		Element request = new Element("request").setAttribute("id", "2001").setAttribute("instance_id", instanceId).setAttribute("technology_id", "JE");
		ClientRequestor requestor = new ClientRequestor(AlertsGUIServer.SERVICE_ID, "/main");
		// A positive port asks the alerts focal point directly, under the pu-focal code; 0 asks
		// the main.
		if (focalPort > 0) {
			request.setAttribute("code", "pu-focal");
			requestor = new ClientRequestor("pu-focal", "localhost", focalPort);
		}
		for (Object row : ask(requestor, request).getChildren("row")) {
			metrics.add(((Element) row).getChildText("INDICATOR_ID") + ":" + ((Element) row).getChildText("IS_ENABLED"));
		}
		return metrics;
	}

	/** The metrics at the main, and at the alerts focal point once the main's queue has handed the change on, and a while later still. */
	private static void assertMetrics(String expected, String instanceId) throws Exception {
		// The main must show the change at once. The focal point is polled up to 300 times at 100
		// ms, 30 s in all. The extra 3 s wait then catches a later change, such as the change
		// being handed on again.
		assertEquals(expected, metrics(instanceId, 0).toString());
		for (int tries = 0; tries < 300 && !metrics(instanceId, focalPort).toString().equals(expected); tries++) {
			Thread.sleep(100);
		}
		Thread.sleep(3000);
		assertEquals(expected, metrics(instanceId, focalPort).toString());
	}

	@Test
	void createsAndDeletesACustomizedMetricAndSwitchesTheMetricsActivation(@TempDir Path folder) throws Exception {
		// Each run gets a fresh folder; the static field lets the helpers find it.
		root = folder;
		RunningListener listener = new RunningListener(root, I3FocalPointMain.class);
		Process focal = null;
		try {
			// The focal point runs in its own JVM on the same class path, rooted in the temp
			// folder, with its output kept in focal.out.
			focal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp", System.getProperty("java.class.path"),
					FocalController.class.getName()).directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("focal.out").toFile()).start();
			Path portFile = root.resolve("infra/listener/etc/port_PF.xml");
			// Waits up to 600 times 100 ms, 60 s, for the port file to hold a closing </port>, so
			// a half-written file is not read.
			for (int tries = 0; tries < 600 && !(Files.exists(portFile) && new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).contains("</port>")); tries++) {
				Thread.sleep(100);
			}
			Matcher port = Pattern.compile("<port>(\\d+)</port>").matcher(new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8));
			assertTrue(port.find());
			focalPort = Integer.parseInt(port.group(1));

			Element create = new Element("request").setAttribute("id", "113").setAttribute("technology_id", "JE").setAttribute("is_list", "N")
					.setAttribute("reversed_threshold", "false").setAttribute("data_source", "API");
			create.addContent(new Element("indicator_name").setText("Queue depth"));
			create.addContent(new Element("explanation").setText("Messages waiting"));
			create.addContent(new Element("program").setText("depth.sh"));
			Element row = ask(create).getChild("row");
			// The focal point must later list this same id, 30001, that the main gave.
			assertEquals("30001", row.getChildText("INDICATOR_ID"));
			assertEquals("8", row.getChildText("GROUP_ID"));
			assertEquals("Queue depth", row.getChildText("INDICATOR_NAME"));
			assertEquals("UDF_REGULAR", row.getChildText("INDICATOR_TYPE"));
			// The string must match List.toString exactly, in the order the rows come back.
			assertMetrics("[201:false, 202:false, 801:true, 30001:false]", "-99");

			ask(new Element("request").setAttribute("id", "111").setAttribute("indicator_id", "30001"));
			assertMetrics("[201:false, 202:false, 801:true]", "-99");

			ask(new Element("request").setAttribute("id", "119"));
			assertMetrics("[201:false, 202:false, 801:false]", "2");
			ask(new Element("request").setAttribute("id", "120"));
			assertMetrics("[201:true, 202:false, 801:false]", "2");
		} finally {
			// The focal JVM, if it was started, is ended and waited for before the listener stops.
			// The listener stops even when the test fails.
			if (focal != null) {
				focal.destroy();
				focal.waitFor();
			}
			listener.stop();
		}
	}
}
