/*
 * Checks EnhancedString's literal and case-insensitive replacement, its prefix and count helpers,
 * and its hex conversions in both directions.
 */
package com.sydalia.shared.util.string;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;

class EnhancedStringTest {

	@Test
	void replaceTakesTheTextLiterally() {
		// The dot and the backslash are replaced as plain characters, not read as regular
		// expression syntax.
		assertEquals("a_b_c", new EnhancedString("a.b.c").replaceAll(".", "_"));
		assertEquals("c:/x/y", new EnhancedString("c:\\x\\y").replaceAll("\\", "/"));
		assertEquals("say hi and hi", new EnhancedString("say HELLO and hello").replaceAllIgnoreCase("hello", "hi"));
		assertEquals("host", new EnhancedString("host\\instance").getPrefixUpTo("\\"));
		assertEquals(2, new EnhancedString("1.2.3").count("."));
	}

	@Test
	void hexTextRoundTripsAndRefusesBadText() throws PssInternalException {
		// Each byte becomes two uppercase hex digits, -1 as FF, and lowercase input parses back to
		// the same bytes.
		assertEquals("00FF10", EnhancedString.fromHexBytes(new byte[] {0, -1, 16}));
		assertArrayEquals(new byte[] {0, -1, 16}, new EnhancedString("00ff10").toHexBytes());
		// Hebrew text survives the round trip, so the hex string form covers non-ASCII characters.
		assertEquals("שלום x", EnhancedString.fromHexString(new EnhancedString("שלום x").toHexString()));
		// An odd digit count, "abc", and non-hex letters, "zz", both throw.
		assertThrows(PssInternalException.class, () -> new EnhancedString("abc").toHexBytes());
		assertThrows(PssInternalException.class, () -> new EnhancedString("zz").toHexBytes());
	}
}
