/*
 * Checks the static list helpers of InstanceMetricsActivationContainer over three rows, each built
 * from an instance id, a metric id, a Y or N flag and a boolean.
 */
package com.sydalia.alerts.settings.cli.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How the activation operator splits the instances and metrics it enables and disables.
 */
class InstanceMetricsActivationContainerTest {

	/**
	 * Sorts a copy so the assertions do not depend on the order the helpers return, and leaves the
	 * input list untouched.
	 */
	private static List<String> sorted(List<String> ids) {
		List<String> rc = new ArrayList<String>(ids);
		Collections.sort(rc);
		return rc;
	}

	@Test
	void enabledAndDisabledIdsAreListedOnceEach() {
		List<InstanceMetricsActivationContainer> metrics = Arrays.asList(
				new InstanceMetricsActivationContainer("12", "7", 'Y', true),
				new InstanceMetricsActivationContainer("13", "7", 'Y', true),
				new InstanceMetricsActivationContainer("12", "8", 'N', true));

		// Instance 12 appears in two rows yet is listed once. Only Y rows count as enabled and
		// only N rows as disabled, while getAllMetricsIds takes the metrics of both.
		assertEquals(Arrays.asList("12", "13"), sorted(InstanceMetricsActivationContainer.getEnabledInstanceIdsList(metrics)));
		assertEquals(Arrays.asList("7"), InstanceMetricsActivationContainer.getEnabledMetricsIdsList(metrics));
		assertEquals(Arrays.asList("12"), InstanceMetricsActivationContainer.getDisabledInstanceIdsList(metrics));
		assertEquals(Arrays.asList("7", "8"), sorted(InstanceMetricsActivationContainer.getAllMetricsIds(metrics)));
		// The key joins the instance id and metric id with an underscore: 12 and 8 give 12_8.
		assertEquals("12_8", metrics.get(2).getKey());
	}
}
