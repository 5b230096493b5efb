package com.sydalia.javaperf.tac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TAC logger's main, in a JVM of its own, for a JVM of an installed platform (<root>/products/j2ee/config/<jvm>). */
class TACLoggerTest {

	@Test
	void itLoadsTheTACConfigurationOfTheJVMAndTellsThatNoDomainHoldsIt(@TempDir File root) throws Exception {
		File jvm = new File(root, "products/j2ee/config/app1");
		jvm.mkdirs();
		Object[] result = InstalledHome.run(new String[] {
			"-Dindepth.j2ee.home=" + InstalledHome.copy(root),
			"-Dindepth.j2ee.server=" + new File(jvm, "server.xml") }, TACLogger.class.getName());
		// The logger finds no TAC domain member for app1 and says so on its output, yet result[0]
		// must still be 0.
		assertTrue(((String) result[1]).contains("TACDomainMember is null!"), (String) result[1]);
		assertEquals(0, result[0]);
	}
}
