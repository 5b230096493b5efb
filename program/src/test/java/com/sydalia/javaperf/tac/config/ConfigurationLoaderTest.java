package com.sydalia.javaperf.tac.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.launcher.AppLauncher;
import com.sydalia.javaperf.launcher.BootstrapClassLoaderFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TAC configuration loader's main, run inside the agent as its own warning asks (AppLauncher
 * sets the server id of <root>/products/j2ee/config/<jvm>), in a JVM of its own: the JVM's row of
 * the TAC domain with the data folder of tac.xml, and the JVM's default trim file.
 */
class ConfigurationLoaderTest {

	@Test
	void itPrintsTheDomainMemberOfTheJVM(@TempDir File root) throws Exception {
		// The home is a copy at <root>/products, so relative folders in tac.xml, such as
		// products/insight/tac, are read against root.
		File home = InstalledHome.copy(new File(root, "products"));
		new File(home, "config/app1").mkdirs();
		// The trim folder is made up front, since the default trim file TAC_Trim_7.xml is expected
		// inside it.
		new File(home, "tac/tac_trim").mkdirs();
		// Two rows, with app1 second, so the loader has to pick the JVM's row by its name and not
		// take the first one: app1 gives JVM_ID 7 and PS1.
		write(new File(home, "config/TACDomain.xml"), "<rows>"
			+ "<row><JVM_NAME>app2</JVM_NAME><JVM_ID>8</JVM_ID><ENV_ID>2</ENV_ID><TAC_TYPE>TAC</TAC_TYPE><TAC_APPLICATION>WW1</TAC_APPLICATION></row>"
			+ "<row><JVM_NAME>app1</JVM_NAME><JVM_ID>7</JVM_ID><ENV_ID>1</ENV_ID><TAC_TYPE>TAC</TAC_TYPE><TAC_APPLICATION>PS1</TAC_APPLICATION></row></rows>");
		write(new File(home, "config/TACPatterns.xml"), "<patterns/>");
		// The JE folder is the value printed as dataDirectory.
		write(new File(home, "config/tac.xml"), "<tac><hash_types/><folders><JE>products/insight/tac</JE></folders></tac>");
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.useNative=false",
			"-Dindepth.j2ee.server=" + new File(home, "config/app1"),
			"-Dindepth.j2ee.launcher.classLoaderFactory.class=" + BootstrapClassLoaderFactory.class.getName() },
			AppLauncher.class.getName(), ConfigurationLoader.class.getName());
		// Carriage returns are dropped so the expected "\n" lines match on any platform.
		String output = ((String) result[1]).replace("\r", "");
		assertTrue(output.contains("JVM_ID = 7\nJVM_NAME = app1\n"), output);
		assertTrue(output.contains("TAC_APPLICATION = PS1\ndataDirectory = products/insight/tac\n"), output);
		// the trim loader writes the default trim file of the JVM's id
		assertTrue(new File(home, "tac/tac_trim/TAC_Trim_7.xml").exists(), output);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
