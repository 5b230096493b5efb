/*
 * Checks that sorting by descending specificity puts a JVM rule that also sets an executable size
 * ahead of one with the same executable path alone.
 */
package com.sydalia.javaperf.apl.plugin.jvm;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.apl.plugin.rules.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class JVMTest {

	@Test
	void theJvmThatAlsoChecksTheExecutableSizeSortsFirst() {
		JVM any = new JVM();
		any.setExecutablePath("*/java");
		JVM sized = new JVM();
		sized.setExecutablePath("*/java");
		sized.setExecutableSize(2000);
		List jvms = new ArrayList();
		jvms.add(any);
		jvms.add(sized);

		Collections.sort(jvms, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);

		assertSame(sized, jvms.get(0));
	}
}
