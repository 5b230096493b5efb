/*
 * Calls OverInstrumentationProtectionHandler.check on a stub handle whose accumulator getters
 * return fields the test sets and whose conditional setters store a raw byte the test reads back.
 * check returns a negative value while logging may go on. Once collection costs too much it
 * returns the OIP tag and disables the matching conditional. Both the method check and the call
 * check compare data collection time with the method's execution time.
 */
package com.sydalia.javaperf.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The sampled check that the generated metrics classes and SQLLogger make: logging stops, under the
 * OIP client tag, once collecting data costs more than maxOverhead percent of the measured time.
 */
class OverInstrumentationProtectionHandlerTest {

	/** A handle of one method whose accumulators and logging conditional the test sets. */
	static class Handle extends MetricsClassHandle {
		long executionTime;
		long callExecutionTime;
		long dataCollectionTime;
		/**
		 * 0x80 is the high bit alone: enabled, with client tag 0.
		 */
		byte logging = (byte) 0x80;
		byte callLogging = (byte) 0x80;

		Handle() {
			super(Handle.class, new Object[] {Handle.class, null, new byte[2], new int[6]}, null);
		}

		public long getAccumulator(int method, CalleeAccumulatorType type) {
			// The method index is ignored: DATA_COLLECTION_TIME gives dataCollectionTime, and
			// every other type gives executionTime.
			return type == CalleeAccumulatorType.DATA_COLLECTION_TIME ? dataCollectionTime : executionTime;
		}

		public long getAccumulator(int method, int call, CallerAccumulatorType type) {
			return callExecutionTime;
		}

		public void setConditionalEnabled(int method, CalleeConditionalType type, boolean enabled, ClientType client) {
			// Enabling sets the high bit on the client's tag and disabling stores the bare tag,
			// which is why a stopped conditional equals ClientType.OIP.tag.
			logging = (byte) (enabled ? client.tag | 0x80 : client.tag);
		}

		public void setConditionalEnabled(int method, int call, CallerConditionalType type, boolean enabled, ClientType client) {
			callLogging = (byte) (enabled ? client.tag | 0x80 : client.tag);
		}

		public byte getRawConditional(int method, CalleeConditionalType type) {
			return logging;
		}

		public byte getRawConditional(int method, int call, CallerConditionalType type) {
			return callLogging;
		}
	}

	@Test
	void stopsLoggingAMethodWhoseCollectionCostsTooMuch() {
		Handle handle = new Handle();
		handle.executionTime = 1000;
		handle.dataCollectionTime = 100;
		// 100 out of 1000 is let through, while 101 below is stopped, so the limit in this test
		// lies between those two values.
		assertTrue(OverInstrumentationProtectionHandler.check(handle, 0) < 0);

		handle.dataCollectionTime = 101;
		assertEquals(ClientType.OIP.tag, OverInstrumentationProtectionHandler.check(handle, 0));
		assertEquals(ClientType.OIP.tag, handle.logging);
		// The method check leaves the call's conditional as it was.
		assertEquals((byte) 0x80, handle.callLogging);
	}

	@Test
	void stopsLoggingACallAgainstItsMethodsExecutionTime() {
		Handle handle = new Handle();
		handle.executionTime = 1000;
		handle.dataCollectionTime = 50;
		handle.callExecutionTime = 100000;
		// Collection is 50 of the method's 1000, which is 5 percent, so the call's 100000 plays no
		// part. With 400 below it is 12.5 percent, and the call is stopped.
		assertTrue(OverInstrumentationProtectionHandler.check(handle, 0, 3) < 0);

		handle.executionTime = 400;
		assertEquals(ClientType.OIP.tag, OverInstrumentationProtectionHandler.check(handle, 0, 3));
		assertEquals(ClientType.OIP.tag, handle.callLogging);
		// Only the call's conditional changes; the method's stays enabled.
		assertEquals((byte) 0x80, handle.logging);
	}
}
