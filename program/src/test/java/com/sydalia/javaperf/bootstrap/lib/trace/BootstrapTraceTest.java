/*
 * Checks that a BootstrapTrace hands each log call, with its level, subsystem, requestor, message,
 * cause and parameters, to the handler set through setBootstrapTraceHandler. It also checks that
 * the initial handler writes only the levels up to WARNING. Each test installs its own handler,
 * and the handler is set back to null after each test.
 */
package com.sydalia.javaperf.bootstrap.lib.trace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BootstrapTraceTest {

	@AfterEach
	void restoreHandler() {
		BootstrapTrace.setBootstrapTraceHandler(null);
	}

	@Test
	void everyTraceSendsItsEventsToTheCurrentHandler() {
		final List events = new ArrayList();
		BootstrapTrace.setBootstrapTraceHandler(new BootstrapTraceHandler() {
			public boolean isBootstrapTraceLevelEnabled(BootstrapTrace trace, BootstrapTraceLevel level) {
				// Enables INFO and every level numbered below it; the asserts show WARNING is
				// among them and DEBUG is not.
				return level.level <= BootstrapTraceLevel.INFO.level;
			}

			public void log(BootstrapTraceLevel level, BootstrapTrace trace, Object requestor, String message,
					Throwable cause, Object[] parameters) {
				events.add(new Object[] { level, trace.getSubsystemName(), requestor, message, cause, parameters });
			}
		});
		BootstrapTrace trace = BootstrapTrace.getInstance(BootstrapTraceTest.class);
		Throwable cause = new Exception();

		trace.log(BootstrapTraceLevel.ERROR, this, "loading", cause, new Object[] { "a", "b" });
		// This overload takes no requestor or cause.
		trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[] { "x" });

		assertTrue(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.WARNING));
		assertFalse(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG));
		// The DEBUG event arrives too, although its level is reported disabled, so log does not
		// filter by the enabled check.
		assertEquals(2, events.size());
		Object[] first = (Object[]) events.get(0);
		assertSame(BootstrapTraceLevel.ERROR, first[0]);
		// The subsystem name is the name of the class given to getInstance.
		assertEquals(BootstrapTraceTest.class.getName(), first[1]);
		assertSame(this, first[2]);
		assertSame(cause, first[4]);
		assertArrayEquals(new Object[] { "a", "b" }, (Object[]) first[5]);
		assertArrayEquals(new Object[] { "x" }, (Object[]) ((Object[]) events.get(1))[5]);
	}

	@Test
	void theInitialHandlerPrintsOnlyLevelsUpToWarning() {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		BootstrapTrace.setBootstrapTraceHandler(new InitialBootstrapTraceHandler() {
			// Output goes to the buffer instead of the handler's own stream.
			protected PrintStream getPrintStream() {
				return new PrintStream(buffer, true);
			}
		});
		BootstrapTrace trace = BootstrapTrace.getInstance(BootstrapTraceTest.class);

		trace.log(BootstrapTraceLevel.INFO, "hidden");
		trace.log(BootstrapTraceLevel.ERROR, "shown", new Object[] { "p" });

		String output = buffer.toString();
		assertFalse(output.contains("hidden"), output);
		assertTrue(output.contains(" *** ERROR *** "), output);
		// Parameters follow the message in square brackets.
		assertTrue(output.contains("shown[p]"), output);
	}
}
