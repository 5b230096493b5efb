/*
 * Checks three things about the map: it tells keys apart by identity rather than by equals, it
 * accepts null as a key, and it drops an entry once nothing else holds that entry's key. The
 * second test has to poll the garbage collector, because collection and reference queuing happen
 * at no fixed time.
 */
package com.sydalia.javaperf.log.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IdentityWeakHashMapTest {

	@Test
	void equalKeysThatAreDistinctObjectsAreDistinctEntries() {
		Map map = new IdentityWeakHashMap();
		String lock1 = new String("lock");
		String lock2 = new String("lock");
		map.put(lock1, "a");
		map.put(lock2, "b");
		// This replaces lock1's value, so the map still holds only two entries; adding the null
		// key below brings entrySet to three.
		map.put(lock1, "c");
		assertEquals("c", map.get(lock1));
		assertEquals("b", map.get(lock2));
		// This literal equals both keys but is neither object, so the map does not find it.
		assertFalse(map.containsKey("lock"));
		assertNull(map.get(null));
		map.put(null, "bootstrap");
		assertEquals("bootstrap", map.get(null));
		assertEquals(3, map.entrySet().size());
	}

	@Test
	void entryGoesAwayOnceItsKeyIsCollected() throws InterruptedException {
		Map map = new IdentityWeakHashMap();
		Object kept = new Object();
		map.put(kept, "kept");
		Object dropped = new Object();
		WeakReference canary = new WeakReference(dropped);
		map.put(dropped, "dropped");
		dropped = null;
		// the reference is queued a little after it is cleared: wait for both
		for (int i = 0; i < 100 && (canary.get() != null || map.size() != 1); i++) {
			// System.gc is only a request, so the loop allows up to 100 rounds of 20 ms, about two
			// seconds, before the assertions decide.
			System.gc();
			Thread.sleep(20);
		}
		assertNull(canary.get());
		assertEquals(1, map.size());
		// The local variable kept still refers to this key, so its entry must survive the
		// collections.
		assertTrue(map.containsKey(kept));
	}
}
