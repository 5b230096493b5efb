package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StringUtilitiesTest {

	@Test
	void toArraySplitsAtTheSeparatorAndTrimsAwayEmptyElements() {
		// With trimming, blanks around elements go and empty elements are dropped; without it,
		// both stay. Empty input gives an empty array, and null gives null.
		assertArrayEquals(new String[] { "a.b", "c" }, StringUtilities.toArray(" a.b , ,c,", ',', true));
		assertArrayEquals(new String[] { " a", "", "b" }, StringUtilities.toArray(" a,,b", ',', false));
		assertArrayEquals(new String[0], StringUtilities.toArray("", ',', true));
		assertNull(StringUtilities.toArray(null, ',', true));
	}
}
