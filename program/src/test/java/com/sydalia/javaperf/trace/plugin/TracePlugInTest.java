/*
 * Tests trace configuration through files written into a temporary directory. load wraps the given
 * elements in a trace root, names the file in a bootstrap property and has the configuration read
 * it; each test then inspects handlers or output. After each test the property is removed and the
 * default configuration reloaded, so no test sees another's handlers. The third test drives
 * CompositeHandler directly from two threads, using latches to hold the first thread inside a
 * child handler.
 */
package com.sydalia.javaperf.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trace plug-in, loaded by the plug-in manager from the build's installed home, configured by a
 * trace file that the indepth.j2ee.trace.config property names.
 */
class TracePlugInTest {

	@TempDir
	File dir;

	@AfterEach
	void backToTheDefaultConfiguration() {
		BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.trace.config");
		TraceConfiguration.getInstance().reload(null);
	}

	@Test
	void theHandlersOfASubsystemFormatAndFilterItsMessages() throws Exception {
		File log = new File(dir, "probe.trace");
		// The file handler is at INFO and the subsystem at DEBUG, so the subsystem lets DEBUG
		// through but the handler drops it.
		load("<handler-config><name>File</name><type>com.sydalia.javaperf.trace.FileHandler</type>"
			+ "<level>INFO</level><property><name>File</name><value>" + log.getAbsolutePath() + "</value></property>"
			+ "</handler-config>"
			+ "<formatter-config><name>Boot</name><type>com.sydalia.javaperf.trace.BootstrapFormatter</type></formatter-config>"
			+ "<subsystem-config><name>test.probe</name><level>DEBUG</level>"
			+ "<handler-ref><name>File</name><formatter-ref><name>Boot</name></formatter-ref></handler-ref>"
			+ "</subsystem-config>");

		// A name under test.probe falls into that subsystem and its handler.
		Trace trace = Trace.getInstance("test.probe.Unit");
		assertTrue(com.sydalia.javaperf.trace.TracePlugIn.getInstance() instanceof TracePlugIn);
		// The file keeps the raw %s and lists the arguments after it in brackets, as the check
		// below expects.
		trace.log(TraceLevel.WARNING, "disk %s", (Object)"full");
		trace.log(TraceLevel.DEBUG, "below the handler's level");
		// log4j's events reach the same handlers through the appender
		org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger("test.probe.Log4j");
		// Without additivity, the event goes only to the appender added here and not also to the
		// parent loggers' appenders.
		log4j.setAdditivity(false);
		log4j.addAppender(new Log4jTraceAppender());
		log4j.error("from log4j");

		// The file is read once, after all the calls, and each expected entry must be in it by
		// then.
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains(" *** WARNING *** "), text);
		assertTrue(text.contains("disk %s: [full]"), text);
		assertFalse(text.contains("below the handler's level"), text);
		assertTrue(text.contains(" *** ERROR *** "), text);
		assertTrue(text.contains("from log4j"), text);
	}

	@Test
	void aFileOutOfTheSchemasOrderGivesTheDefaultConfiguration() throws Exception {
		// formatter-config must follow handler-config
		load("<formatter-config><name>Boot</name><type>com.sydalia.javaperf.trace.BootstrapFormatter</type></formatter-config>"
			+ "<handler-config><name>Mine</name><type>com.sydalia.javaperf.trace.ConsoleHandler</type></handler-config>");

		// The key set is copied before checking. With the file rejected, the names are those of
		// the default configuration: four of them, with Console and without Mine.
		Set names = new HashSet(TraceConfiguration.getInstance().getHandlerConfigMap().keySet());
		assertFalse(names.contains("Mine"));
		assertTrue(names.contains("Console"), names.toString());
		assertEquals(4, names.size(), names.toString());
	}

	@Test
	void aCompositeHandlerPassesOnTheEventOfASecondThreadWhileAFirstIsInItsChild() throws Exception {
		// inChild tells the main thread that the first event is inside the child; release keeps it
		// there until the second event has been logged.
		final CountDownLatch inChild = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final List received = Collections.synchronizedList(new ArrayList());
		Handler child = new Handler("child") {
			public void log(HandlerReference reference, long time, TraceLevel level, Trace trace, Object requestor, String message,
				Object[] arguments, Throwable t, FormatterReference formatter) {
				received.add(message);
				// Only the first message blocks, so the second one passes straight through the
				// child.
				if ("first".equals(message)) {
					inChild.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		final CompositeHandler composite = new CompositeHandler("");
		composite.addHandlerReference(new HandlerReference(null, child, null, null));
		Thread first = new Thread() {
			public void run() {
				composite.log(null, 0, TraceLevel.INFO, null, null, "first", null, null, null);
			}
		};
		first.start();
		// The second call is made while the first thread is still blocked in the child. If the
		// composite held a lock for the whole child call, this call would wait for release, which
		// only comes after it, and the test would hang.
		inChild.await();
		composite.log(null, 0, TraceLevel.INFO, null, null, "second", null, null, null);
		release.countDown();
		first.join();

		// The order shows that the second event reached the child before the first call returned.
		assertEquals(Arrays.asList("first", "second"), received);
	}

	/**
	 * It writes the file, sets the property before initializing the stand-alone configuration, and
	 * reloads last, so the configuration in force reflects this file.
	 */
	private void load(String content) throws IOException {
		File file = new File(dir, "Trace.xml");
		Writer out = new FileWriter(file);
		try {
			out.write("<?xml version=\"1.0\"?>\n<trace>" + content + "</trace>\n");
		} finally {
			out.close();
		}
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.trace.config", file.getAbsolutePath());
		ConfigManager.initializeStandAloneConfiguration();
		// the trace plug-in, once loaded, reads the file again
		com.sydalia.javaperf.trace.TracePlugIn.getInstance();
		TraceConfiguration.getInstance().reload(null);
	}
}
