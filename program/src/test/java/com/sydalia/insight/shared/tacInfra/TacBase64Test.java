/*
 * Checks that a name's hash is an 11-character string that decodes back to the name's hash code,
 * and that a near name hashes differently. It also checks that a string with a colon is refused.
 */
package com.sydalia.insight.shared.tacInfra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TacBase64Test {

	@Test
	void hashesAreShortAndReadBack() {
		String hash = TacBase64.TACCalculateBase64Hash("com.shop.Cart.total");
		assertEquals(11, hash.length());
		assertEquals(TacBase64.getHashCode("com.shop.Cart.total"), TacBase64.TACConvertFromBase64(hash));
		assertNotEquals(hash, TacBase64.TACCalculateBase64Hash("com.shop.Cart.totals"));
		// Negative values survive the round trip too.
		assertEquals(-5L, TacBase64.TACConvertFromBase64(TacBase64.TACConvertToBase64(-5L)));
		assertThrows(IllegalArgumentException.class, () -> TacBase64.TACConvertFromBase64("a:b"));
	}
}
