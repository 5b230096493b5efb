/*
 * Turns a hex string into one or two strings: each pair of hex characters becomes one byte, each
 * byte is then reduced by its distance from the end of the array, and the bytes are read with
 * DataInputStream as a boolean flag followed by a modified-UTF string when the flag is true.
 * Truncated data ends in an EOFException from the stream.
 */
package com.sydalia.javaperf.verifier.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class LogUtils {


	/**
	 * 
	 * @param cypher
	 * @return array wit two strings
	 * @throws IOException
	 */
	public static String[] decode(String cypher) throws IOException {

		char[] chars = cypher.toCharArray();
		// Halving drops a trailing odd character, so "ABC" yields one byte.
		int length = chars.length >> 1;
		byte[] bytes = new byte[length];

		for (int b = 0, ch = 0; b < length; b++, ch += 2) {
			bytes[b] = (byte) ((toDec(chars[ch + 0]) << 4) | toDec(chars[ch + 1]));
		}

		// With three bytes, bytes[2] is reduced by 0, bytes[1] by 1 and bytes[0] by 2, wrapping
		// within the byte range.
		for (int i = 0; i < length; i++) {
			bytes[(length - 1) - i] -= i;
		}

		ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
		DataInputStream in = new DataInputStream(buffer);
		String name = null;
		String value = null;
		// A false flag leaves that entry null while still reading the next flag.
		if (in.readBoolean()) {
			name = in.readUTF();
		}
		if (in.readBoolean()) {
			value = in.readUTF();
		}
		return new String[] { name, value };
	}

	/**
	 * @param cypher
	 * @return string decrypted
	 * @throws IOException
	 */
	public static String decode1(String cypher) throws IOException {

		// Same conversion as decode, but only the first flagged string is read and any bytes after
		// it are ignored.
		char[] chars = cypher.toCharArray();
		int length = chars.length >> 1;
		byte[] bytes = new byte[length];

		for (int b = 0, ch = 0; b < length; b++, ch += 2) {
			bytes[b] = (byte) ((toDec(chars[ch + 0]) << 4) | toDec(chars[ch + 1]));
		}

		for (int i = 0; i < length; i++) {
			bytes[(length - 1) - i] -= i;
		}

		ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
		DataInputStream in = new DataInputStream(buffer);
		String name = null;
		if (in.readBoolean()) {
			name = in.readUTF();
		}
		return name;
	}

	/**
	 * Maps '0'-'9' to 0-9 and letters case-insensitively from 'A' as 10, so 'f' gives 15;
	 * characters outside these give out-of-range values without an error.
	 */
	private static int toDec(char c) {
		if (c >= '0' && c <= '9') {
			return c - 48;
		}
		return Character.toUpperCase(c) - 65 + 10;
	}

}
