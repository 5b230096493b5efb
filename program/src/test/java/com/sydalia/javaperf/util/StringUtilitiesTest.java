/*
 * Checks two string helpers: toArray, whose boolean chooses whether elements are trimmed and empty
 * ones dropped, and expand, which replaces ${name} references from a map or from a lookup
 * function.
 */
package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class StringUtilitiesTest {

	@Test
	void toArraySplitsAtTheSeparatorAndTrimsAwayEmptyElements() {
		assertArrayEquals(new String[] { "a.b", "c" }, StringUtilities.toArray(" a.b , ,c,", ',', true));
		assertArrayEquals(new String[] { " a", "", "b" }, StringUtilities.toArray(" a,,b", ',', false));
		// An empty input gives an empty array, while null gives null.
		assertArrayEquals(new String[0], StringUtilities.toArray("", ',', true));
		assertNull(StringUtilities.toArray(null, ',', true));
	}

	@Test
	void anUnclosedReferenceAfterAClosedOneIsKeptAsItIs() {
		// ${a} becomes x, but the trailing ${ has no closing brace, so it stays as text with
		// either overload.
		assertEquals("x${", StringUtilities.expand("${a}${", Collections.singletonMap("a", "x")));
		assertEquals("x${", StringUtilities.expand("${a}${", name -> "a".equals(name) ? "x" : null));
	}
}
