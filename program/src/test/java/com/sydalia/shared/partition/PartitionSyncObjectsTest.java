/*
 * Checks that PartitionSyncObjects keeps one lock object per key once it has been created.
 */
package com.sydalia.shared.partition;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PartitionSyncObjectsTest {

	@Test
	void oneLockPerKeyOnceCreatedAndNoneKeptWithoutCreate() {
		PartitionSyncObjects locks = new PartitionSyncObjects();
		// When asked without create before any lock exists, it returns an object that later calls
		// never hand back; once created, the lock is returned even without create.
		Object notKept = locks.syncObject("T:P1", false);
		Object p1 = locks.syncObject("T:P1", true);
		assertNotSame(notKept, p1);
		assertSame(p1, locks.syncObject("T:P1", true));
		assertSame(p1, locks.syncObject("T:P1", false));
		assertNotSame(p1, locks.syncObject("T:P2", true));
	}
}
