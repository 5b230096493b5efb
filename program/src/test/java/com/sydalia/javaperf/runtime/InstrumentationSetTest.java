/*
 * Round-trips an instrumentation set through toByteArray and the byte-array constructor, using a
 * logger class name of 40000 characters, which is over the 32767-byte length in the test's name.
 */
package com.sydalia.javaperf.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sydalia.javaperf.runtime.instrumentation.Caller;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;

class InstrumentationSetTest {

	@Test
	void aStringOfOver32767BytesComesBackFromTheBytes() throws Exception {
		char[] name = new char[40000];
		Arrays.fill(name, 'a');
		InstrumentationSet set = new InstrumentationSet();
		set.add(new FixedCaller(3, new LoggerDescriptor(LoggerType.JDBC, new String(name), "begin", "end", null)));

		Caller caller = (Caller) new InstrumentationSet(set.toByteArray()).iterator().next();
		assertEquals(new String(name), caller.getLoggerDescriptor().getLoggerClassName());
		// Reading the following field correctly shows that the long name's full length was
		// consumed.
		assertEquals("begin", caller.getLoggerDescriptor().getLogBeginMethodName());
	}
}
