/*
 * Runs the J2EE uninstaller as a program of its own, feeding typed answers to its confirmation
 * prompt. An invalid answer draws an error and a new prompt, and "No" cancels with the stop script
 * not run and products/j2ee kept. "yes" runs the stop script once and removes products/j2ee but
 * keeps the i3 home. An unknown product name ends with exit code 1 and the usage line.
 */
package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J2EEUninstallerTest {

	@TempDir
	File temp;

	@Test
	void stopsAndDeletesTheFocalPointOnlyOnceTheUserSaysYes() throws Exception {
		File i3 = new File(temp, "i3").getCanonicalFile();
		File j2ee = new File(i3, "products/j2ee");
		new File(i3, "logs").mkdirs();
		File calls = new File(temp, "calls.log");
		InstallerRun.recordingScript(j2ee, "bin/stopIndepth.sh", calls);

		// The answers are read in order: "maybe" must bring the invalid-input message and a second
		// prompt, which "No" then answers.
		InstallerRun run = InstallerRun.run(temp, "maybe\nNo\n", J2EEUninstaller.class, i3.getPath(), "FocalPoint");
		assertTrue(run.output.contains("Invalid Input.   Enter 'Yes' or 'No'"), run.output);
		assertTrue(run.output.contains("Product uninstall has been cancelled."), run.output);
		assertFalse(calls.exists());
		assertTrue(j2ee.isDirectory());

		run = InstallerRun.run(temp, "yes\n", J2EEUninstaller.class, i3.getPath(), "FocalPoint");
		assertTrue(run.output.contains("Uninstall complete"), run.output);
		// The file holds exactly one line, so the stop script ran once and only in this second
		// run.
		assertEquals("stopIndepth\n", read(calls));
		assertFalse(j2ee.exists());
		assertTrue(i3.isDirectory());
	}

	@Test
	void endsWithItsSyntaxOnAnUnknownProduct() throws Exception {
		InstallerRun run = InstallerRun.run(temp, "", J2EEUninstaller.class, temp.getPath(), "Both");
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("syntax: java com.sydalia.javaperf.i3installer.J2EEUninstaller"), run.output);
	}
}
