package com.sydalia.javaperf.leakseeker.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The tracker of a sampled object, which counts the sampling frequency while the object lives. */
class StatisticalTrackerTest {

	@Test
	void aSampledObjectThatWasCollectedCountsNoMore() throws Exception {
		StatisticalTracker tracker = new StatisticalTracker(new Object(), "site");
		for (int i = 0; i < 100 && tracker.getCollection() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}

		assertEquals(0, tracker.getLiveObjects());
	}
}
