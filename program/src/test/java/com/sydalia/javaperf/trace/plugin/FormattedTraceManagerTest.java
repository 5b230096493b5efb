/*
 * Tests how FormattedTraceManager builds handlers and subsystem levels from a trace XML file
 * written to a temporary directory. Each test points the bootstrap property
 * indepth.j2ee.trace.config at its file, initialises the stand-alone configuration, reloads the
 * TraceConfiguration singleton and hands it to the manager. The after-each method undoes these
 * steps so that later tests start from the default configuration.
 */
package com.sydalia.javaperf.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormattedTraceManagerTest {

	@TempDir
	File dir;

	private final FormattedTraceManager manager = new FormattedTraceManager();

	@AfterEach
	void backToTheDefaultConfiguration() {
		// The manager is reset first. The property is then removed, and only after that is the
		// singleton reloaded, so the reload no longer sees the test's file.
		manager.configurationChanged((Configuration)null);
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.trace.config");
		TraceConfiguration.getInstance().reload(null);
	}

	@Test
	void aHandlerTypeThatNoFactoryServesIsBuiltFromItsClassAndAnUnknownOneIsLeftOut() throws Exception {
		File log = new File(dir, "class.trace");
		File xml = new File(dir, "Trace.xml");
		// Two handlers are declared: File names a real handler class and writes to the log file,
		// and Lost names a class that does not exist. The subsystem test.manager refers to both at
		// level INFO.
		Files.write(xml.toPath(), ("<trace>"
			+ "<handler-config><name>File</name><type>com.sydalia.javaperf.trace.plugin.FileHandler</type>"
			+ "<property><name>File</name><value>" + log.getAbsolutePath() + "</value></property></handler-config>"
			+ "<handler-config><name>Lost</name><type>com.sydalia.javaperf.trace.plugin.NoSuchHandler</type></handler-config>"
			+ "<subsystem-config><name>test.manager</name><level>INFO</level>"
			+ "<handler-ref><name>File</name></handler-ref><handler-ref><name>Lost</name></handler-ref></subsystem-config>"
			+ "</trace>").getBytes());
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.trace.config", xml.getAbsolutePath());
		ConfigManager.initializeStandAloneConfiguration();
		TraceConfiguration.getInstance().reload(null);

		manager.configurationChanged((Configuration)TraceConfiguration.getInstance());
		// test.manager.Unit has no entry of its own, so the test.manager subsystem serves it, and
		// a SYSTEM message passes its INFO level.
		manager.getTrace("test.manager.Unit").log(TraceLevel.SYSTEM, "built from its class");

		assertTrue(manager.getHandler("File") instanceof FileHandler);
		// An unknown handler type results in no handler rather than an exception, and the known
		// one is still built.
		assertNull(manager.getHandler("Lost"));
		String text = new String(Files.readAllBytes(log.toPath()));
		// The PSJE[SYSTEM] prefix shows that the message reached the file through the formatter
		// along with its level.
		assertTrue(text.contains("PSJE[SYSTEM]") && text.contains("built from its class"), text);
	}

	@Test
	void anUnknownLevelNameLeavesTheParentsLevelInForce() throws Exception {
		File xml = new File(dir, "Trace.xml");
		// The child subsystem names LOUD, which is not a level, and it has no handler of its own.
		Files.write(xml.toPath(), ("<trace>"
			+ "<handler-config><name>Console</name><type>com.sydalia.javaperf.trace.plugin.ConsoleHandler</type></handler-config>"
			+ "<subsystem-config><name>test.level</name><level>INFO</level><handler-ref><name>Console</name></handler-ref></subsystem-config>"
			+ "<subsystem-config><name>test.level.Unit</name><level>LOUD</level></subsystem-config>"
			+ "</trace>").getBytes());
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.trace.config", xml.getAbsolutePath());
		ConfigManager.initializeStandAloneConfiguration();
		TraceConfiguration.getInstance().reload(null);
		manager.configurationChanged((Configuration)TraceConfiguration.getInstance());

		Trace trace = manager.getTrace("test.level.Unit");
		// INFO enabled and DIAGNOSTIC disabled is exactly the INFO threshold of the parent
		// test.level.
		assertTrue(trace.isTraceLevelEnabled(TraceLevel.INFO));
		assertFalse(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC));
	}
}
