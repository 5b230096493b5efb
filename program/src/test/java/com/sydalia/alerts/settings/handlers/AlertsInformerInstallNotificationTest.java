package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The informer's INSTALL notification to the alerts settings, sent to the main of a focal point
 * started in full (its dispatcher asks the proxies), as the informer sends it from a JVM of its
 * own: the combinations of the proxies' inform nodes are fetched again into
 * MN_PUIC_INFORM_COMBINATIONS.
 */
class AlertsInformerInstallNotificationTest {

	/** The rows of MN_PUIC_INFORM_COMBINATIONS, each as proxy:instance. */
	private static List<String> combinations() throws Exception {
		// Reads the combinations table of the main through the focal point.
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("combinations", "select PUIC_INPX_ID, PUIC_INSTANCE_ID from MN_PUIC_INFORM_COMBINATIONS order by PUIC_INSTANCE_ID", null);
		List<String> rows = new ArrayList<String>();
		for (Object row : query.sendRequestToFocal().getRootElement().getChild("rowset").getChildren("row")) {
			rows.add(((Element) row).getChildText("PUIC_INPX_ID") + ":" + ((Element) row).getChildText("PUIC_INSTANCE_ID"));
		}
		return rows;
	}

	/** Notifies the install and prints the combinations once all three came, in a JVM of its own working in the root. */
	public static void main(String[] arguments) throws Exception {
		// Printed before the notification, this first line is expected to be [], with no
		// combinations yet.
		System.out.println(combinations());
		Element informer = new Element("informer").addContent(new Element("source-product-code").setText("JE"))
				.addContent(new Element("source-instance-id").setText("2")).addContent(new Element("mode").setText("INSTALL"));
		byte[] request = new XMLOutputter().outputString(informer).getBytes(StandardCharsets.UTF_8);
		InputStream answer = new ClientRequestor(AlertsInformerNotificationsServer.SERVICE_ID, "/main")
				.sendAndReceive(new ClientData(new ByteArrayInputStream(request))).getReturnedInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Reads the answer to its end; newlines become spaces so it prints as one line.
		for (int b; (b = answer.read()) != -1;) {
			text.write(b);
		}
		System.out.println(text.toString("UTF-8").replace('\n', ' '));
		List<String> rows = combinations();
		// Polls up to 100 × 100 ms = 10 s for the three combinations.
		for (int tries = 0; tries < 100 && rows.size() < 3; tries++) {
			Thread.sleep(100);
			rows = combinations();
		}
		System.out.println(rows);
		// The test asserts exit code 0. An exception thrown before this line ends the JVM with a
		// nonzero code.
		System.exit(0);
	}

	@Test
	void fetchesTheProxiesNodeCombinationsOnAnInstall(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root, I3FocalPointMain.class);
		try {
			// Runs main above in a separate JVM with the temp root as working folder, and its
			// output goes to informer.out.
			Process informer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), getClass().getName()).directory(root.toFile()).redirectErrorStream(true)
					.redirectOutput(root.resolve("informer.out").toFile()).start();
			int exit = informer.waitFor();
			String out = new String(Files.readAllBytes(root.resolve("informer.out")), StandardCharsets.UTF_8).trim();
			assertEquals(0, exit, out);
			// Expects the empty list, then the answer text, then proxy 1 combined with instances
			// 1, 2 and 3.
			assertTrue(out.endsWith("[]\n+PROGRESS +100 100\n[1:1, 1:2, 1:3]"), out);
		} finally {
			listener.stop();
		}
	}
}
