package com.sydalia.infra.license.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class StringTokenizerExtensionTest {

	@Test
	void emptyFieldsKeepTheirPlace() {
		// Adjacent and trailing delimiters each give an empty token, so "17;IS;;FP;" gives five
		// tokens.
		StringTokenizerExtension tokens = new StringTokenizerExtension("17;IS;;FP;", ";");
		assertEquals("17", tokens.nextToken());
		assertEquals("IS", tokens.nextToken());
		assertEquals("", tokens.nextToken());
		assertEquals("FP", tokens.nextToken());
		assertEquals("", tokens.nextToken());
		assertFalse(tokens.hasMoreTokens());
		// An empty string gives no token, not a single empty one.
		assertFalse(new StringTokenizerExtension("", ";").hasMoreTokens());
	}
}
