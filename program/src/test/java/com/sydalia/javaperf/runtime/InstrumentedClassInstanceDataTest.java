/*
 * Writes by hand, field by field, the byte stream of one instrumented class and reads it back
 * through ClassInstanceData, which builds the InstrumentedClassInstanceData under test. The writes
 * must match the reader's order exactly, since any missing or extra field shifts every later read.
 * The assertions check the method's counts, both callees' names and caller links, conditional
 * bytes, the logger descriptor, and accumulators summed over the two metrics classes.
 */
package com.sydalia.javaperf.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Reads the record that InstrumentedClassInstanceHandle.writeInstrumentedClassInstanceData writes
 * after the class data: one method with a direct callee and, through call correlation, an
 * indirect one, sampled by two metrics classes.
 */
class InstrumentedClassInstanceDataTest {

	@Test
	void readsTheMethodsCalleesAndSummedAccumulators() throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(buffer);
		out.writeUTF("a.B");
		out.writeInt(7);
		out.writeInt(1);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(1);
		out.writeUTF("run");
		out.writeUTF("()V");
		out.writeInt(1);
		out.writeBoolean(true);
		out.writeInt(-1);
		out.writeInt(3);
		out.writeInt(100);
		out.writeInt(180);
		out.writeInt(2);
		out.writeInt(1); // direct callees
		out.writeInt(1); // indirect callees
		out.writeObject(null);
		for (int i = 0; i < 4; i++)
			out.writeShort(10 + i);
		out.writeUTF("c.D");
		out.writeUTF("call");
		out.writeUTF("(I)V");
		out.writeObject(CallType.VIRTUAL);
		// A conditional byte keeps enabled in its high bit and the client tag in the rest. So 0x80
		// | ICU.tag reads back as enabled for ICU, 0x80 as enabled with tag 0, and 0 as disabled.
		out.writeByte(0x80 | ClientType.ICU.tag);
		out.writeShort(0);
		out.writeObject(new LoggerDescriptor(LoggerType.JDBC, "L", "begin", "end", null));
		out.writeByte(0x80);
		out.writeByte(0);
		// There are two metrics classes, each marked present and holding 4 + 2 pairs of longs,
		// accumulator a written as a and then 100 + a. Both classes hold the same values, so the
		// assertions below expect doubled sums.
		for (int metricsClass = 0; metricsClass < 2; metricsClass++) {
			out.writeBoolean(true);
			for (int accumulator = 0; accumulator < 4 + 2; accumulator++) {
				out.writeLong(accumulator);
				out.writeLong(100 + accumulator);
			}
		}
		out.writeBoolean(false);
		// The indirect callee is written after the metrics classes, with its own four longs and no
		// copy per metrics class.
		out.writeUTF("e.F");
		out.writeUTF("deep");
		out.writeUTF("()V");
		out.writeObject(CallType.STATIC);
		out.writeInt(0);
		out.writeLong(1);
		out.writeLong(5);
		out.writeLong(2);
		out.writeLong(9);
		out.close();

		// One stream holds the class data and then the instrumented record, and ClassInstanceData
		// reads both.
		ClassInstanceData classData = new ClassInstanceData(new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray())));
		InstrumentedClassInstanceData data = classData.getInstrumentedClassInstanceData();

		assertEquals(180, data.getLengthAfterInstrumentation());
		assertEquals(2, data.getMetricsClassCount());
		assertEquals(13, data.getInvokeInstructionCount(0));
		assertEquals(2, data.getCalleeCount(0));
		assertEquals("c.D", data.getClassName(0, 0));
		assertEquals(-1, data.getIndirectCaller(0, 0));
		assertSame(ClientType.ICU, data.getClientTypeOfConditional(0, 0, CallerConditionalType.LOGGING));
		assertTrue(data.isConditionalEnabled(0, CalleeConditionalType.CORRELATION));
		assertFalse(data.isConditionalEnabled(0, CalleeConditionalType.LOGGING));
		// 101 is written once in each metrics class, so the summed accumulator is 2 * 101 = 202.
		assertEquals(2 * 101, data.getAccumulator(0, CalleeAccumulatorType.EXECUTION_TIME));
		// 5 is also written in both classes, which gives a change of 10.
		assertEquals(2 * 5, data.getChangeInAccumulator(0, 0, CallerAccumulatorType.EXECUTION_TIME));
		assertEquals("e.F", data.getClassName(0, 1));
		// The indirect callee names the direct call at index 0 as its caller, while the direct
		// call reads -1.
		assertEquals(0, data.getIndirectCaller(0, 1));
		// 9, the last long written for the indirect callee, comes back as written and is not
		// doubled, since it is written only once.
		assertEquals(9, data.getAccumulator(0, 1, CallerAccumulatorType.EXECUTION_TIME));
		assertEquals("L", data.getLoggerDescriptor(0, 0).getLoggerClassName());
	}
}
