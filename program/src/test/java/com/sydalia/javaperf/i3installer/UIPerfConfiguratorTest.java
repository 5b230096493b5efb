/*
 * Runs UIPerfConfigurator in a child JVM with the patches folder of a j2ee home. In the scripts of
 * that home's bin folder, #IA_INSTALL_DIR# must be replaced by the folder's parent, whether the
 * placeholder is written in upper or lower case. A missing home ends the JVM with status 255.
 */
package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.read;
import static com.sydalia.javaperf.i3installer.PatchUpdateTest.run;
import static com.sydalia.javaperf.i3installer.PatchUpdateTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIPerfConfiguratorTest {

	@TempDir
	File temp;

	@Test
	void writesTheJ2eeHomeIntoTheScriptsOfItsBinFolder() throws Exception {
		// main ends the JVM, so the tool runs in a JVM of its own
		File j2ee = new File(temp, "i3/products/j2ee").getCanonicalFile();
		File start = write(j2ee, "bin/startFP", "cd #IA_INSTALL_DIR#/bin\n");
		File stop = write(j2ee, "bin/stopFP", "cd #ia_install_dir#/bin; stop\n");
		new File(j2ee, "patches").mkdirs();

		assertEquals(0, run(UIPerfConfigurator.class, new File(j2ee, "patches").getPath()));
		assertEquals("cd " + j2ee + "/bin\n", read(start));
		assertEquals("cd " + j2ee + "/bin; stop\n", read(stop));
	}

	@Test
	void stopsWithAnErrorWhenTheJ2eeHomeIsMissing() throws Exception {
		assertEquals(255, run(UIPerfConfigurator.class, new File(temp, "none/patches").getPath()));
	}
}
