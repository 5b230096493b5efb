/*
 * Runs this class's main in a separate JVM inside a copied i3 root, with its own copied home; that
 * JVM becomes the collector. The test waits for the collector's listener to write port_JC.xml,
 * then runs Admin's updateCollectorConfig for app1 in another JVM. Admin uses a second home, whose
 * app1 collector.xml has agginterval 45, while the collector's copy starts at 30. Because the two
 * homes differ, the collector's file reads 45 only if the update reached it and was committed
 * there. The collector process is destroyed in finally, whatever the outcome.
 */
package com.sydalia.javaperf.admin.j2c.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.Admin;
import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.ProductCollectorAbstract;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin's updateCollectorConfig hands a JVM's collector.xml to a collector on loopback, reached through the
 * collector's own listener (port_JC.xml of the root), which commits it in its home.
 */
class AdminJ2CPlugInTest {

	/**
	 * Holds the root, both homes and the collector's output file.
	 */
	@TempDir
	File dir;

	/** The collector's part after its licence check: the j2c plug-in's collector and its i3 listener. */
	public static void main(String[] args) throws Exception {
		((ProductCollectorAbstract) Collector.getInstance()).startI3Listener();
		// Blocks on standard input, which the test never writes to, so the collector and its
		// listener stay up until the process is destroyed.
		System.in.read();
	}

	/** A JVM's collector.xml as the collector's configuration writes it, with the given aggregation interval. */
	private static void writeConfig(File home, int aggInterval) throws Exception {
		// Creates config/app1 before the file is written into it.
		new File(home, "config/app1").mkdirs();
		Files.write(new File(home, "config/app1/collector.xml").toPath(), ("<agent-config><hostname>localhost</hostname><vendor>OTHER 1.5</vendor>"
				+ "<memloginterval>100</memloginterval><agginterval>" + aggInterval + "</agginterval><topnsql>5</topnsql>"
				+ "<minSQLThreshold>100</minSQLThreshold><loggerEnabled>true</loggerEnabled><dirconnenabled>false</dirconnenabled>"
				+ "<dirconnport>20764</dirconnport><exceptionFilterByName>.*</exceptionFilterByName><writeActiveTransactions>true</writeActiveTransactions>"
				+ "<filteringEnabled>false</filteringEnabled><filteringMaxInvocationTrees>10</filteringMaxInvocationTrees><filteringPercent>30</filteringPercent>"
				+ "<filteringThreshold>10</filteringThreshold><useStartupClass>false</useStartupClass><slaSettings>1000</slaSettings>"
				+ "<sendContextToDatabase>true</sendContextToDatabase><dbRefreshInterval>3600</dbRefreshInterval><learn-mode><isEnabled>false</isEnabled>"
				+ "<samplingIntervalMS>500</samplingIntervalMS><samplingDurationSec>300</samplingDurationSec><restDurationSec>1800</restDurationSec>"
				+ "<startUpDelaySec>300</startUpDelaySec><methodMinSamplesCount>5</methodMinSamplesCount><methodMinPercent>1</methodMinPercent>"
				+ "<topNMethods>20</topNMethods><oipFilterMaxAvgServiceTime>5</oipFilterMaxAvgServiceTime>"
				+ "<oipFilterMinInvocationsCount>10</oipFilterMinInvocationsCount></learn-mode></agent-config>").getBytes("UTF-8"));
	}

	@Test
	void updateCollectorConfigCommitsTheJVMsConfigInTheCollector() throws Exception {
		Path root = dir.toPath().resolve("root");
		// The root has to exist before the collector starts, because the collector's JVM runs with
		// the root as its working directory.
		InstalledRoot.copy(root); // the listener works in its root, as its start does
		File adminHome = InstalledHome.copy(new File(dir, "admin"));
		File collectorHome = InstalledHome.copy(new File(dir, "collector"));
		writeConfig(adminHome, 45);
		writeConfig(collectorHome, 30);

		List command = new ArrayList();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add("-Dindepth.j2ee.home=" + collectorHome);
		// "." resolves to the root, since the process's working directory is set to the root
		// below.
		command.add("-DI3_ROOT_FOLDER=.");
		command.add("-Dindepth.j2ee.useNative=false");
		command.add(AdminJ2CPlugInTest.class.getName());
		// Output goes to collector.out, so nothing in the test has to drain the child's output.
		Process collector = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(new File(dir, "collector.out")).start();
		try {
			File portFile = root.resolve("infra/listener/etc/port_JC.xml").toFile();
			// Waits up to 900 × 100 ms = 90 s for the port file. If the file never appears, the
			// loop simply ends, and the asserts below fail.
			for (int i = 0; i < 900 && !portFile.exists(); i++) Thread.sleep(100);

			// Admin's JVM runs in the test's working directory, so it gets the root as an absolute
			// path rather than ".".
			Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + adminHome, "-DI3_ROOT_FOLDER=" + root,
					"-Dindepth.j2ee.useNative=false" }, Admin.class.getName(), "app1", "updateCollectorConfig");
			assertTrue(((String) result[1]).contains("SUCCESS: Update successful"), (String) result[1]);
			String config = new String(Files.readAllBytes(new File(collectorHome, "config/app1/collector.xml").toPath()), "UTF-8");
			// On failure, the message shows both Admin's output and the collector's config.
			assertTrue(config.contains("<agginterval>45</agginterval>"), result[1] + config);
		} finally {
			collector.destroy();
		}
	}
}
