package com.sydalia.autodiscovery.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	/** An empty search string removes nothing. */
	@Test
	void removingAnEmptyStringLeavesTheSourceAsItIs() {
		assertEquals("C:/app", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> StringUtils.removeAll("C:/app", "")));
	}
}
