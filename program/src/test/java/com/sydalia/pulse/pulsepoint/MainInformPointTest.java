package com.sydalia.pulse.pulsepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsepoint.sampler.KmMath;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alerts focal point and an InformPoint, each started by its main in a JVM of its own on a copy
 * of the installed root whose platform listener runs: the point reads its registry settings, finds
 * its installation and the focal point's server, and syncs its node with the focal point through
 * the platform's routes.
 */
class MainInformPointTest {

	@TempDir
	Path root;

	private RunningListener listener;
	private final List<Process> started = new ArrayList<Process>();

	/**
	 * Stops every started JVM and waits for it to end before the listener stops. The listener
	 * stays null in a test that never starts one.
	 */
	@AfterEach
	void stop() throws Exception {
		for (Process process : started) {
			process.destroy();
			process.waitFor();
		}
		if (listener != null) {
			listener.stop();
		}
	}

	private Process start(Class<?> main) throws Exception {
		// Run from the copied root, the child takes that root as its installed root through
		// I3_ROOT_FOLDER. Its output goes to <main>.out in the root, so the child never blocks on
		// an unread pipe.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve(main.getSimpleName() + ".out").toFile()).start();
		started.add(process);
		return process;
	}

	/** Waits for the product's listener to write its port into its port file. */
	private int port(String product) throws Exception {
		Path file = root.resolve("infra/listener/etc/port_" + product + ".xml");
		Matcher port = Pattern.compile("<port>(\\d+)</port>").matcher("");
		// Polls up to 600 times, 100 ms apart, about a minute in all. The matcher starts on empty
		// text so the first find() fails.
		for (int tries = 0; tries < 600 && !port.find(); tries++) {
			Thread.sleep(100);
			port.reset(Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "");
		}
		// find(0) searches again from the start, because the loop's find() has already moved past
		// the match.
		assertTrue(port.find(0), file + " holds no port");
		return Integer.parseInt(port.group(1));
	}

	private static String answer(ClientRequestor requestor, String request) throws Exception {
		requestor.setTimeout(30000);
		InputStream in = requestor.sendAndReceive(new ClientData(new ByteArrayInputStream(request.getBytes("UTF-8")))).getReturnedInputStream();
		StringBuilder text = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			text.append((char) c);
		}
		return text.toString();
	}

	/** Asks the focal point to let go of the point's nodes, which it knows only once the point synced. */
	private static String releaseThePointsNodes() throws Exception {
		return answer(new ClientRequestor("pu-focal", "/product_n_code/PF/FP"), "<root name=\"POINT\"><request id=\"39\" installation_id=\"3\"/></root>");
	}

	@Test
	void pointSyncsItsNodeWithTheFocalPoint() throws Exception {
		listener = new RunningListener(root);
		start(FocalController.class);
		port("PF");
		// Before the point has synced, the focal point does not know installation 3.
		assertTrue(releaseThePointsNodes().contains("InformPoint with installationId=3 not found"));

		start(MainInformPoint.class);
		int pointPort = port("PU");
		String released = "";
		// Gives the point up to 60 one-second tries to sync before the release succeeds.
		for (int tries = 0; tries < 60 && !released.contains("<response id=\"39\""); tries++) {
			Thread.sleep(1000);
			released = releaseThePointsNodes();
		}
		assertTrue(released.contains("<response id=\"39\""), released);
		// The point answers on the port its own listener named, echoing the request id.
		assertTrue(answer(new ClientRequestor("pu-point", "localhost", pointPort), "<root name=\"FOCAL\"><request id=\"3000\"/></root>")
				.contains("id=\"3000\""));
	}

	@Test
	void formulasWithAnOperatorOutsideParenthesesOrEndingInASignedNumberAreSolvedWhole() {
		assertEquals(3.0, KmMath.solveFull("1+2"));
		assertEquals(-2.0, KmMath.solveFull("(2*3)-8"));
		assertEquals(-3.0, KmMath.solveFull("-3"));
	}

	@Test
	void pointWithoutSettingsForItsHostStops() throws Exception {
		listener = new RunningListener(root);
		Files.delete(root.resolve("products/i3fp/registry/products/alerts/pulsepoint/localhost.xml"));
		Process point = start(MainInformPoint.class);
		assertTrue(point.waitFor(120, TimeUnit.SECONDS));
		// An exit status keeps only its low eight bits, so 2001 arrives as 209.
		assertEquals(2001 & 0xff, point.exitValue(), "SETUP_FAILURE");
	}
}
