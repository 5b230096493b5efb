/*
 * Tests ActionCommand, which runs an Action in a child JVM and returns its result through execute.
 * Two small actions serve as probes. Sum prints to both streams and returns or throws depending on
 * its total, and Ask returns an environment value or an object that cannot be sent, or it exits.
 * The CommandContext gives the child an empty input and collects its output and errors in buffers
 * that the tests read.
 */
package com.sydalia.javaperf.util.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** An action run by ActionCommand's main in a JVM of its own: its output, its result and what it throws come back. */
class ActionCommandTest {

	static class Sum implements Action {
		private final int[] values;

		Sum(int... values) {
			this.values = values;
		}

		public Object run() {
			int sum = 0;
			for (int value : values) sum += value;
			System.out.println("adding " + values.length + " values");
			System.err.println("checked");
			// A negative total throws, and the parent must see the same exception type with the
			// same message.
			if (sum < 0) throw new IllegalArgumentException("negative sum " + sum);
			return Integer.valueOf(sum);
		}
	}

	/** Returns what its name asks for: an environment variable, an object that cannot be sent, or no result at all. */
	static class Ask implements Action {
		private final String what;

		Ask(String what) {
			this.what = what;
		}

		public Object run() {
			if (what.equals("object")) return new Object();
			// The child ends with status 3 before any result is returned.
			if (what.equals("exit")) System.exit(3);
			return System.getenv(what);
		}
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Each call to getIn returns a fresh empty stream. The two output buffers belong to one test
	 * instance, so the assertions see only that test's output.
	 */
	private final CommandContext context = new CommandContext() {
		public InputStream getIn() {
			return new ByteArrayInputStream(new byte[0]);
		}

		public OutputStream getOut() {
			return out;
		}

		public OutputStream getErr() {
			return err;
		}
	};

	@Test
	void theChildsResultAndOutputComeBack() throws Exception {
		// 1 + 2 + 3 gives 6, boxed as an Integer on its way back from the child.
		assertEquals(Integer.valueOf(6), new ActionCommand(new Sum(1, 2, 3)).execute(context));
		assertEquals("adding 3 values", out.toString().trim());
		assertEquals("checked", err.toString().trim());
	}

	@Test
	void whatTheActionThrowsIsThrownAgainInTheParent() {
		Exception thrown = assertThrows(IllegalArgumentException.class, () -> new ActionCommand(new Sum(-5)).execute(context));
		assertEquals("negative sum -5", thrown.getMessage());
		// The child's error output, which names the exception, also reaches the err buffer.
		assertTrue(err.toString().contains("IllegalArgumentException"), err.toString());
	}

	@Test
	void theChildGetsTheParentsEnvironment() throws Exception {
		// The child reports the same PATH as the parent, so the environment is passed on.
		assertEquals(System.getenv("PATH"), new ActionCommand(new Ask("PATH")).execute(context));
	}

	@Test
	void aResultThatCannotBeSentOrAChildThatEndsWithoutOneFailsInsteadOfHanging() {
		// The preemptive timeout turns a hang into a failure after 60 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			// A plain Object is not Serializable, so sending it back fails with
			// NotSerializableException.
			assertThrows(NotSerializableException.class, () -> new ActionCommand(new Ask("object")).execute(context));
			// The child exits without a result, which the parent sees as an IOException.
			assertThrows(IOException.class, () -> new ActionCommand(new Ask("exit")).execute(context));
		});
	}
}
