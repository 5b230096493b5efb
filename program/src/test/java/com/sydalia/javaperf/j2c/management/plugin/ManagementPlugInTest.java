/*
 * Fetches the management plug-in from the plug-in manager and sends it commands, reading the
 * answer it writes to a stream. Status and unknown commands are checked directly. The
 * configuration test copies an installed home, makes a JVM cfg1 with its own collector.xml and
 * instrumenter list, and points the collector and the home property at it. It reads the
 * configuration, sends it back changed, checks the files and a second read, then restores the
 * previous collector and property.
 */
package com.sydalia.javaperf.j2c.management.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;
import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The management plug-in, loaded by the plug-in manager, hands commands to the processors its descriptor names. */
class ManagementPlugInTest {

	/**
	 * Looked up for each test instance, while out is new for each test, so answers don't mix.
	 */
	private final ManagementPlugIn plugIn = (ManagementPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.j2c.management");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Test
	void theStatusCommandAnswersWithTheCollectorsJVMs() {
		// processCommand returns true here and writes an XML result of type SUCCESS listing the
		// JVMs.
		assertTrue(plugIn.processCommand("GetJvmStatus", new ArrayList(), out));
		String xml = out.toString();
		assertTrue(xml.startsWith("<result type=\"SUCCESS\"") && xml.contains("<jvms>"), xml);
	}

	@Test
	void aCommandThatNoProcessorHasIsAnsweredWithAnError() {
		// Returns false for a command that no processor handles, and still writes an answer naming
		// the error.
		assertFalse(plugIn.processCommand("NoSuchCommand", new ArrayList(), out));
		assertTrue(out.toString().contains("Unknown command"), out.toString());
	}

	private String command(String name, String... arguments) {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// The boolean result is dropped; callers judge by the text of the answer.
		plugIn.processCommand(name, new ArrayList(Arrays.asList(arguments)), answer);
		return answer.toString();
	}

	/**
	 * A JVM's configuration as its configurators read it (collector.xml and the instrumenter list),
	 * sent back changed, is committed to its files; an unknown JVM is refused.
	 */
	@Test
	void aJVMsConfigurationIsReadAndCommittedThroughItsConfigurators(@TempDir File dir) throws Exception {
		Path home = InstalledHome.copy(dir).toPath();
		Files.createDirectories(home.resolve("config/cfg1"));
		Files.write(home.resolve("config/cfg1/collector.xml"), "<agent-config><hostname>localhost</hostname><vendor>OTHER 1.5</vendor><agginterval>45</agginterval></agent-config>".getBytes());
		// The list names only CallsToJDBC.xml, and the configuration read back reports survey as
		// disabled.
		Files.write(home.resolve("config/cfg1/InstrumenterConfigList.xml"), "<instrumenter-config-list><config-file>CallsToJDBC.xml</config-file></instrumenter-config-list>".getBytes());
		Collector previous = Collector.getInstance();
		AgentProgram.collector(home, "cfg1");
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", home.toString());
		try {
			String config = command("GetJvmConfig", "cfg1");
			assertTrue(config.contains("<agginterval>45</agginterval>") && config.contains("<survey-enabled>false</survey-enabled>"), config);

			// Cuts the jvm element out of the answer, from <jvm up to the closing result tag, and
			// changes the interval and both switches.
			String changed = config.substring(config.indexOf("<jvm "), config.indexOf("</result>")).replace("<agginterval>45", "<agginterval>60")
				.replace("<survey-enabled>false", "<survey-enabled>true").replace("<leakseeker-collections-enabled>false", "<leakseeker-collections-enabled>true");
			assertTrue(command("SetJvmConfig", changed).contains("Update successful"));
			String list = new String(Files.readAllBytes(home.resolve("config/cfg1/InstrumenterConfigList.xml")));
			// Turning the switches on adds Survey.xml and LeakSeeker.xml to the JVM's instrumenter
			// list.
			assertTrue(list.contains("Survey.xml") && list.contains("LeakSeeker.xml"), list);
			config = command("GetJvmConfig", "cfg1");
			assertTrue(config.contains("<agginterval>60</agginterval>") && config.contains("<survey-enabled>true</survey-enabled>")
				&& config.contains("<leakseeker-collections-enabled>true</leakseeker-collections-enabled>"), config);

			assertTrue(command("GetJvmConfig", "cfg2").contains("Invalid JVM ID"));
		} finally {
			BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
			// Removes the home property and puts back the previous collector, since both are
			// singletons that other tests in this JVM use.
			Collector.setInstance(previous);
		}
	}
}
