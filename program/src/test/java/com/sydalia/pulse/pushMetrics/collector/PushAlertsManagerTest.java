package com.sydalia.pulse.pushMetrics.collector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A slice of push metric 5555 for entity 2036 (as PushAlertsManager's main sends it, without its
 * waits), from a JVM of its own working in a copy of the installed root: the metric's settings keep
 * the rows past the warning that its include list "url%" names, and sendData hands them to the
 * listener's general STS queue, which the focal point pulls. A metric
 * that was not initialized for an entity takes no rows.
 */
class PushAlertsManagerTest {

	public static void main(String[] arguments) throws Exception {
		PushAlertsManager manager = PushAlertsManager.getPushAlertsManager();
		manager.initMetricsSettings(Arrays.asList("5555"), "2036");
		if (arguments.length > 0) {
			manager.initMetricsSettings(Arrays.asList(), "2036");
			System.out.println("set up: " + manager.checkMetricSetupForEntity("5555", "2036"));
			System.exit(0);
		}
		long slice = I3Time.getTime();
		for (String[] row : new String[][] {row("url text 1", "3.3"), row("url text 2", "2"), row("other", "9.3")})
			if (manager.isMetricEnabled("5555", "2036"))
				manager.addMetricRecord("5555", "2036", slice, row);
		manager.sendData("2036");
		System.exit(0);
	}

	private static String[] row(String url, String value) {
		return new String[] {url, "user 1", value, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
	}

	@Test
	void sendsTheRowsThatTheMetricKeepsToTheListenersQueue(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			InstalledRoot.run(root, getClass());
			String units = RunningListener.generalQueue(listener.port);
			assertTrue(units.contains("alerts_5555") && units.contains("url text 1"), units);
			assertFalse(units.contains("url text 2") || units.contains("other"), units);
		} finally {
			listener.stop();
		}
	}

	/** Initializing the entity again without the metric drops the metric with its queue table. */
	@Test
	void dropsAMetricThatAnotherInitializationLeavesOut(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			String output = InstalledRoot.run(root, getClass(), "again");
			assertTrue(output.endsWith("set up: false"), output);
		} finally {
			listener.stop();
		}
	}

	@Test
	void refusesTheRowsOfAMetricThatWasNotInitialized() throws Exception {
		PushAlertsManager manager = PushAlertsManager.getPushAlertsManager();
		assertFalse(manager.checkMetricSetupForEntity("5555", "7777"));
		assertThrows(PssInternalException.class, () -> manager.isMetricEnabled("5555", "7777"));
		assertThrows(PssInternalException.class, () -> manager.addMetricRecord("5555", "7777", 0, row("url text 1", "3.3")));
		assertThrows(PssInternalException.class, () -> manager.sendData("7777"));
	}
}
