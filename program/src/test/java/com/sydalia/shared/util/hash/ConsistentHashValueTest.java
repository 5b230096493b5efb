/*
 * Checks three behaviours of the hash helper: a text's hash is the same on each call, is not
 * negative, and changes when its comma-separated parts swap order; SQL constants become a chosen
 * marker while names stay; and statements that differ only in constants and spacing share the
 * collapsed hash.
 */
package com.sydalia.shared.util.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConsistentHashValueTest {

	@Test
	void hashIsStableAndPositiveAndTellsTextsApart() {
		long hash = ConsistentHashValue.getHashValue("PW_TEST_IN_STS_S,TEST_TIMESTAMP,TEST_PWII_INSTANCE_ID");
		assertEquals(hash, ConsistentHashValue.getHashValue("PW_TEST_IN_STS_S,TEST_TIMESTAMP,TEST_PWII_INSTANCE_ID"));
		assertTrue(hash >= 0);
		// The same three parts in another order must hash differently, so the hash depends on the
		// order of the text and not just on which parts it holds.
		assertNotEquals(hash, ConsistentHashValue.getHashValue("PW_TEST_IN_STS_S,TEST_PWII_INSTANCE_ID,TEST_TIMESTAMP"));
	}

	@Test
	void constantsAreReplacedButNamesKept() {
		// The quoted literal with a doubled quote, 'it''s', is replaced as one constant, as is the
		// decimal 12.5, while the digit in the name T1 is kept.
		assertEquals("select * from T1 where A = ? and B = ? and C=?",
			ConsistentHashValue.getMutatedSqlText("select * from T1 where A = 'it''s' and B = 12.5 and C=7", "?", false));
		// With the flag true, the newline and the runs of spaces become single spaces; the first
		// call, with false, keeps "C=?" unspaced as written.
		assertEquals("select A from T where B = #", ConsistentHashValue.getMutatedSqlText("select A\n  from T where B =   'x'", "#", true));
	}

	@Test
	void statementsDifferingInConstantsShareTheCollapsedHash() {
		// id = 1 and id = 2, with an extra space, collapse alike, while selecting column b instead
		// of a changes the hash.
		assertEquals(ConsistentHashValue.getCollapsedHashValue("select a from t where id = 1"),
			ConsistentHashValue.getCollapsedHashValue("select a  from t where id = 2"));
		assertNotEquals(ConsistentHashValue.getCollapsedHashValue("select a from t where id = 1"),
			ConsistentHashValue.getCollapsedHashValue("select b from t where id = 1"));
	}
}
