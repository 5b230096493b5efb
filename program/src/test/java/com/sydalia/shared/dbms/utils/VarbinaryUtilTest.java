/*
 * Checks hex text conversion to bytes. Either letter case and an optional 0x prefix are accepted,
 * an odd length reads as if led by a zero (123 gives 01 23), an empty string gives no bytes, and a
 * non-hex character raises NumberFormatException.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VarbinaryUtilTest {

	@Test
	void hexTextBecomesBytesWithOrWithoutPrefixAndOddLength() {
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, VarbinaryUtil.convertHexStringToByteArray("0aFF"));
		assertArrayEquals(new byte[] { 0x01, 0x23 }, VarbinaryUtil.convertHexStringToByteArray("0x0123"));
		assertArrayEquals(new byte[] { 0x01, 0x23 }, VarbinaryUtil.convertHexStringToByteArray("123"));
		assertArrayEquals(new byte[0], VarbinaryUtil.convertHexStringToByteArray(""));
	}

	@Test
	void aCharacterThatIsNotHexIsRefused() {
		assertThrows(NumberFormatException.class, () -> VarbinaryUtil.convertHexStringToByteArray("0G"));
	}
}
