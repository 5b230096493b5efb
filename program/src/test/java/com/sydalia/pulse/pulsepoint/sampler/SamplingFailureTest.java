/*
 * Checks SamplingFailure's static object counter. Main must leave the counter where it found it,
 * creations past the limit are not counted, and releasing the same object twice lowers the counter
 * only once. The limit is static too, so the second test restores it in finally.
 */
package com.sydalia.pulse.pulsepoint.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SamplingFailureTest {

	@Test
	void mainCountsTheFailuresItCreatesAndReleases() {
		int before = SamplingFailure.getObjectCounter();
		SamplingFailure.main(new String[0]);
		assertEquals(before, SamplingFailure.getObjectCounter());
	}

	@Test
	void failuresPastTheLimitAreNotCountedAndAReleaseCountsOnce() {
		int limit = SamplingFailure.getMaxNumOfSamplingFailureObjects();
		int before = SamplingFailure.getObjectCounter();
		SamplingFailure counted = SamplingFailure.createSamplingFailure(null, SamplingFailure.CATEGORY_NO_CATEGORY, "disk full");
		try {
			// The limit is set to before + 1, which the object counted above already reaches, so
			// the next creation is past it.
			SamplingFailure.setMaxNumOfSamplingFailureObjects(before + 1);
			SamplingFailure.release(SamplingFailure.createSamplingFailure(null, SamplingFailure.CATEGORY_NO_CATEGORY, "over the limit"));
			assertEquals(before + 1, SamplingFailure.getObjectCounter());
		} finally {
			SamplingFailure.setMaxNumOfSamplingFailureObjects(limit);
		}
		SamplingFailure.release(counted);
		// The second release of the same object must not lower the counter again.
		SamplingFailure.release(counted);
		assertEquals(before, SamplingFailure.getObjectCounter());
	}
}
