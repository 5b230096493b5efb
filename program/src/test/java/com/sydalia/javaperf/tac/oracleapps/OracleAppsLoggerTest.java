package com.sydalia.javaperf.tac.oracleapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.launcher.AppLauncher;
import com.sydalia.javaperf.launcher.BootstrapClassLoaderFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Oracle Apps logger's main, run inside the agent (AppLauncher, in a JVM of its own): with the
 * JVM in forms servlet mode (config/<jvm>/<jvm>.xml), it opens the JVM's data file in the JE folder
 * of oa_servlet.xml under the i3 root.
 */
class OracleAppsLoggerTest {

	@Test
	void itOpensTheDataFileOfTheJVMInFormsServletMode(@TempDir File root) throws Exception {
		File home = InstalledHome.copy(new File(root, "products"));
		// The JE folder in oa_servlet.xml is relative, so the data file lands under root and not
		// under the copied home.
		File data = new File(root, "products/insight/oa");
		data.mkdirs();
		new File(home, "config/app1").mkdirs();
		write(new File(home, "config/oa_servlet.xml"), "<oa_servlet><record_types><forms_activity_record>A</forms_activity_record>"
			+ "</record_types><folders><JE>products/insight/oa</JE></folders><max_files_in_folder>5</max_files_in_folder></oa_servlet>");
		// forms_servlet mode in the JVM's own file, config/<jvm>/<jvm>.xml, is what makes the
		// logger open a data file.
		write(new File(home, "config/app1/app1.xml"), "<app1><oa_collection_mode>forms_servlet</oa_collection_mode></app1>");
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.useNative=false",
			"-Dindepth.j2ee.server=" + new File(home, "config/app1"),
			"-Dindepth.j2ee.launcher.classLoaderFactory.class=" + BootstrapClassLoaderFactory.class.getName() },
			AppLauncher.class.getName(), OracleAppsLogger.class.getName());
		// The logger's output is the failure message.
		assertEquals(0, result[0], (String) result[1]);
		String[] files = data.list();
		assertEquals(1, files.length, (String) result[1]);
		// The name carries the JVM's name and a number, so only its form is checked.
		assertTrue(files[0].matches("JE_OA_SRVLT_app1_\\d+\\.joa"), files[0]);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
