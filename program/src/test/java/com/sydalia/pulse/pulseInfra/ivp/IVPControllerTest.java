/*
 * Asks the IVPController singleton for a report on the running JVM. It checks that the text opens
 * with the success line and names JVMMemoryStatus, and that save writes a non-empty file.
 */
package com.sydalia.pulse.pulseInfra.ivp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IVPControllerTest {

	@Test
	void reportsTheStateOfTheJvmAndSavesIt(@TempDir File dir) throws Exception {
		IVPReport report = IVPController.getInstance().getIVPReport();

		String text = report.getStringFormat();
		assertTrue(text.startsWith("IVP Report: SUCCEDDED"), text);
		assertTrue(text.contains("com.sydalia.pulse.pulseInfra.ivp.JVMMemoryStatus"));
		File saved = new File(dir, "ivp.sr");
		report.save(saved.getPath());
		assertTrue(saved.length() > 0);
	}
}
