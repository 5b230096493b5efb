package com.sydalia.fs.shared;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The lock of a scheduled report: a running job refuses a second start, a job that ends gives the
 * lock back from its own thread, and a file operation that waits too long is told so.
 */
class MutexTest {

	@Test
	void aHeldLockRefusesAStartAndIsGivenBackByAnotherThread() throws Exception {
		Mutex mutex = new Mutex();
		// With a timeout of 0 the lock is tried once, and false comes back while it is held.
		assertTrue(mutex.acquire(0L));
		assertFalse(mutex.acquire(0L));

		// The lock must be releasable from a thread other than the one that took it.
		Thread end = new Thread(mutex::release);
		end.start();
		end.join();

		assertTrue(mutex.acquire(0L));
	}

	@Test
	void aWaitThatOutlastsItsTimeoutFails() throws Exception {
		Mutex mutex = new Mutex();
		mutex.acquire();
		// A nonzero timeout that runs out throws instead of returning false.
		assertThrows(Semaphore.Timed_out.class, () -> mutex.acquire(50L));
	}
}
