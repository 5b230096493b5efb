/*
 * Builds a J2CI3LoggerHandler over the stand-alone configuration and adds a recording handler to
 * the j2ee.j2c logger. It then logs one SYSTEM and one ERROR message and checks which I3 levels
 * arrive, in order. The after-each method puts the standard streams back and removes the logs
 * directory the handler creates in the working directory.
 */
package com.sydalia.javaperf.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.javelin.util.logging.Handler;
import com.javelin.util.logging.LogRecord;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The J2C trace handler maps trace levels to I3 logger levels as the installed config/I3Logger.xml
 * says, and hands the messages to the j2ee.j2c logger.
 */
class J2CI3LoggerHandlerTest {

	private final PrintStream out = System.out;
	private final PrintStream err = System.err;

	@AfterEach
	void restore() {
		// the handler sends the standard streams to logs/j2ee.j2c.out
		System.setOut(out);
		System.setErr(err);
		// The file goes first because File.delete removes a directory only when it is empty.
		new File("logs/j2ee.j2c.out").delete();
		new File("logs").delete();
	}

	@Test
	void traceLevelsReachTheJ2CLoggerAsTheMappingFileSays() throws Exception {
		ConfigManager.initializeStandAloneConfiguration();
		J2CI3LoggerHandler handler = new J2CI3LoggerHandler("J2CLog");
		handler.configurationChanged(TraceConfiguration.getInstance());
		final List levels = new ArrayList();
		// The anonymous handler records the level name of each record it receives on the logger
		// the J2C handler writes to.
		LogService.loadLogger("j2ee.j2c", null, "JE", "JECOL", null, "JE", false).addHandler(new Handler() {
			public void publish(LogRecord record) {
				levels.add(record.getLevel().getName());
			}
			public void flush() {
			}
			public void close() {
			}
		});

		// A SYSTEM message given as a dictionary key with one parameter is expected to arrive as
		// INFO.
		handler.log(null, 0L, TraceLevel.SYSTEM, null, null, I3LoggerMessageDictionary.STARTUP_SUCCESS, new Object[] {"J2C"}, null, null);
		// An ERROR message with a throwable is expected to arrive as SEVERE.
		handler.log(null, 0L, TraceLevel.ERROR, null, null, "collector down", null, new IllegalStateException(), null);

		// The mapping file is taken from config/I3Logger.xml under the configured home directory.
		assertEquals(new File(ConfigManager.getHomeDirectoryName(), "config/I3Logger.xml"), handler.getI3LoggerConfiguration());
		List expected = new ArrayList();
		expected.add(Level.INFO.getName());
		expected.add(Level.SEVERE.getName());
		assertEquals(expected, levels);
	}
}
