package com.sydalia.autodiscovery.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	/** An empty search string removes nothing. */
	@Test
	void removingAnEmptyStringLeavesTheSourceAsItIs() {
		assertEquals("C:/app", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> StringUtils.removeAll("C:/app", "")));
	}

	/** A version shorter than the pattern's fixed start matches no "x" pattern. */
	@Test
	void aShortVersionDoesNotMatchAnXPattern() {
		assertFalse(StringUtils.isMatch("9", "9.1.x"));
	}

	/** A version shorter than the pattern's fixed start matches no "+" pattern. */
	@Test
	void aShortVersionDoesNotMatchAPlusPattern() {
		assertFalse(StringUtils.isMatch("9", "9.1+"));
	}
}
