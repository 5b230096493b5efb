/*
 * Checks that DotNetActivityConverter turns the attributes of one activity element into the header
 * fields of a GlobalData, leaving fields without an attribute at their defaults.
 */
package com.sydalia.javaperf.lib.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DotNetActivityConverterTest {

	@Test
	void convertFillsTheHeaderFieldsAndKeepsDefaultsForAbsentOnes() throws Exception {
		GlobalData gd = new DotNetActivityConverter(
				"<activity jvmName=\"app1\" hostName=\"host\" processId=\"42\" startTime=\"1000\" cpuUsage=\"2.5\"/>").convert();
		assertEquals("app1", gd.getJVMName());
		assertEquals("host", gd.getHostname());
		assertEquals("42", gd.getProcessId());
		assertEquals(1000L, gd.getStartTime());
		assertEquals(2.5, gd.getCPUUsage());
		// The element has no aggregation interval attribute, so zero is expected.
		assertEquals(0L, gd.getAggInterval());
	}
}
