/*
 * Checks that asking a missing sequence for a value creates it and returns 1, and that a later
 * create of the same name keeps its state, so the next value is 2.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;

class SequenceGeneratorTest {

	@Test
	void aMissingSequenceIsCreatedOnItsFirstValueAndAnExistingOneIsKept() throws Exception {
		InstalledRoot.use();
		assertEquals(1, SequenceGenerator.getGenerator("SEQUENCE_GENERATOR_TEST").next());
		SequenceGenerator.create("SEQUENCE_GENERATOR_TEST", 1L, 1, 1);
		assertEquals(2, SequenceGenerator.getGenerator("SEQUENCE_GENERATOR_TEST").next());
	}
}
