/*
 * Builds a "regexp" pattern from element text and an optional name attribute. A URI matching the
 * whole pattern gets the name with $1 filled from the first group. A pattern with no name returns
 * the URI itself. A URI with anything past the match gets null. An unknown method name is refused.
 */
package com.sydalia.ifweb.Shared.patterns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AbstractPatternsMethodTest {

	private static AbstractPatternsMethod pattern(String text, String name) {
		// The pattern text is passed with spaces around it, and the URI still matches, so those
		// spaces take no part in the match.
		AbstractPatternsMethod pattern = AbstractPatternsMethod.getPatternForName("regexp");
		pattern.setPatternFromElement(text);
		if (name != null) {
			pattern.setPatternFromAttribute("name", name);
		}
		return pattern;
	}

	@Test
	void matchingUriGetsTheNameWithItsGroups() {
		AbstractPatternsMethod pattern = pattern(" /shop/(\\w+)/item\\d+\\.do ", "shop $1 item");
		assertEquals("shop books item", pattern.applyPatternsMethod("/shop/books/item42.do"));
		// The extra "/extra" makes the whole URI fail the pattern, so null comes back.
		assertNull(pattern.applyPatternsMethod("/shop/books/item42.do/extra"));
		assertEquals("/a/b", pattern("/a/.*", null).applyPatternsMethod("/a/b"));
	}

	@Test
	void unknownMethodIsRefused() {
		// Asking for an unknown method throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> AbstractPatternsMethod.getPatternForName("soundex"));
	}
}
