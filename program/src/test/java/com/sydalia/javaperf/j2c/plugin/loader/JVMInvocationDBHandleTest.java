/*
 * Builds two handles from DataLoaders of instance ids 1 and 2 and checks that giving the first
 * three memory pool names leaves the second's garbageCollectionRow sized to its own five pools.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JVMInvocationDBHandleTest {

	private static JVMInvocationDBHandle handle(String instanceId) {
		return new DataLoader(instanceId, 0L, "2024-01-01 10:00:00", 30).createJVMInvocationDBHandlewithJVMName("HotSpot");
	}

	@Test
	void aJvmWithFewerMemoryPoolsLeavesTheRowsOfAnotherJvmAlone() {
		handle("1").setMemoryPoolName(Arrays.asList(new String[] { "Eden", "Survivor", "Old" }));

		JVMInvocationDBHandle other = handle("2");
		other.setMemoryPoolName(Arrays.asList(new String[] { "Code", "Eden", "Survivor", "Old", "Metaspace" }));

		assertEquals(5, other.garbageCollectionRow.length);
	}
}
