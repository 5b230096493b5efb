/*
 * Checks the codec's command line and its int and long conversions with the prefix character 'a':
 * encode and decode pairs, round trips of -1 and Long.MIN_VALUE, and how prefixes that promise
 * more digits than follow are read.
 */
package com.sydalia.javaperf.instrument.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BaseFile64CodecTest {

	private static String main(String... arguments) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// main prints its result to System.err, so the stream is swapped for a buffer and restored
		// in finally even if main throws.
		System.setErr(new PrintStream(out, true));
		try {
			BaseFile64Codec.main(arguments);
		} finally {
			System.setErr(err);
		}
		return out.toString().trim();
	}

	@Test
	void theMainEncodesAndDecodesIntsAndLongs() {
		assertEquals("b1A", main("itof", "a", "100"));
		assertEquals("100", main("ftoi", "a", "b1A"));
		// The ltof output fed to ftol must give back the same ten-digit value, which doesn't fit
		// an int.
		assertEquals("9999999999", main("ftol", "a", main("ltof", "a", "9999999999")));
	}

	@Test
	void digitsOf61To63TakeTwoCharsAndNegativeValuesRoundTrip() {
		assertEquals("bZ0", BaseFile64Codec.toFilename('a', 61));
		assertEquals(63, BaseFile64Codec.toInt('a', BaseFile64Codec.toFilename('a', 63).toCharArray()));
		assertEquals(-1, BaseFile64Codec.toInt('a', BaseFile64Codec.toFilename('a', -1)));
		assertEquals(Long.MIN_VALUE, BaseFile64Codec.toLong('a', BaseFile64Codec.toFilename('a', Long.MIN_VALUE).toCharArray()));
	}

	@Test
	void aPrefixClaimingMoreDigitsThanFollowReadsOnlyThoseThere() {
		assertEquals(61, BaseFile64Codec.toLong('a', "eZ0"));
		assertEquals(0, BaseFile64Codec.toInt('a', "b"));
	}
}
