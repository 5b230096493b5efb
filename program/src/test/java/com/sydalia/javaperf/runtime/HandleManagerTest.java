/*
 * Checks the release path of an instrumented handle. The singleton manager gives the class handle
 * and fills the one-element ByteCode array; an instrumented handle built from that byte code is
 * then attached. A FutureRelease queued with releaseLater detaches it once purge runs.
 */
package com.sydalia.javaperf.runtime;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class HandleManagerTest {

	@Test
	void anInstrumentedHandleQueuedForReleaseIsReleasedByThePurge() {
		HandleManager handleManager = HandleManager.getInstance();
		ByteCode[] byteCode = new ByteCode[1];
		ClassInstanceHandle classInstanceHandle = handleManager.getClassInstanceHandle(HandleManagerTest.class.getName(),
				HandleManagerTest.class.getClassLoader(), byteCode);
		InstrumentedClassInstanceHandle instrumented = classInstanceHandle.createInstrumentedClassInstanceHandle(byteCode[0],
				new InstrumentedClassInstanceHandleParameters());
		classInstanceHandle.setInstrumentedClassInstanceHandle(instrumented);
		assertSame(instrumented, classInstanceHandle.getInstrumentedClassInstanceHandle());

		// FutureRelease is an inner class, so it is built on the handle it releases, and only the
		// purge makes the release take effect.
		handleManager.releaseLater(instrumented.new FutureRelease());
		handleManager.purge();
		assertNull(classInstanceHandle.getInstrumentedClassInstanceHandle());
	}
}
