/*
 * Checks two lock types and the path-keyed lock lookup. A MutexObject's set releases one waiting
 * thread per call. A SynchronizedAction lock keeps a second thread's lock call waiting until the
 * holder releases it. LockingEngine.get returns one object for each path.
 */
package com.sydalia.shared.util.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class MutexObjectTest {

	@Test
	void eachSetLetsExactlyOneWaitThrough() throws Exception {
		final MutexObject signal = new MutexObject();
		final AtomicInteger passed = new AtomicInteger();
		Runnable waiter = new Runnable() {
			public void run() {
				signal.waitForSet();
				passed.incrementAndGet();
			}
		};
		Thread first = new Thread(waiter);
		Thread second = new Thread(waiter);
		first.start();
		second.start();
		signal.set();
		// The sleep gives both waiters time to reach waitForSet and the released one time to
		// count, so a count of one shows that a set is not a broadcast.
		Thread.sleep(300);
		assertEquals(1, passed.get());
		signal.set();
		// The joins are bounded, so a waiter that is never released fails the count below instead
		// of hanging the test.
		first.join(2000);
		second.join(2000);
		assertEquals(2, passed.get());
	}

	@Test
	void aLockIsHeldUntilReleasedEvenByAnotherThread() throws Exception {
		final SynchronizedAction lock = new SynchronizedAction();
		lock.lock();
		Thread taker = new Thread(new Runnable() {
			public void run() {
				lock.lock();
			}
		});
		taker.start();
		// The join returns after 300 ms with the taker still alive, because its lock call waits on
		// the lock that this thread holds.
		taker.join(300);
		assertTrue(taker.isAlive(), "the second lock waits while the first is held");
		lock.release();
		taker.join(2000);
		assertFalse(taker.isAlive());
	}

	@Test
	void oneSafeFileForEachPath() {
		// The same path must give the same instance, and another path a different one.
		assertSame(LockingEngine.get("registry/a.xml"), LockingEngine.get("registry/a.xml"));
		assertNotSame(LockingEngine.get("registry/a.xml"), LockingEngine.get("registry/b.xml"));
	}
}
