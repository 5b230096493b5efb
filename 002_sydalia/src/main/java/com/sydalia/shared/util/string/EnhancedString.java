package com.sydalia.shared.util.string;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * The product's string helper: a text with the operations its callers need (literal replace,
 * hex, bytes in UTF-8, files and streams), and static helpers for plain strings.
 */
public class EnhancedString {

	/**
	 * Upper-case digits: the byte 0xAB gives "AB".
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Shared by all calls. RANDOM_CHARS has 62 characters, each equally likely.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The replace methods overwrite this text and also return it.
	 */
	private String m_text;

	public EnhancedString(String text) {
		m_text = text;
	}

	public String toString() {
		return m_text;
	}

	public static String lower(String text) {
		return text == null ? null : text.toLowerCase();
	}

	public static String upper(String text) {
		return text == null ? null : text.toUpperCase();
	}

	public boolean isEmptyOrNull() {
		return m_text == null || m_text.length() == 0;
	}

	/**
	 * True when both are null or both hold the same text.
	 */
	public boolean equalsIgnoreNull(String other) {
		return m_text == null ? other == null : m_text.equals(other);
	}

	/**
	 * True for a non empty text of decimal digits only.
	 */
	public boolean isDigits() {
		if (isEmptyOrNull()) {
			return false;
		}
		for (int i = 0; i < m_text.length(); i++) {
			if (!Character.isDigit(m_text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the text holds only English letters and digits, and the additional characters given
	 * (none when null).
	 */
	public boolean isEnglishAlphaNumeric(String additionalCharacters) {
		// An empty text passes.
		for (int i = 0; i < m_text.length(); i++) {
			char c = m_text.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
					&& (additionalCharacters == null || additionalCharacters.indexOf(c) < 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The number of times the text holds the given string, not overlapping.
	 */
	public int count(String find) {
		int result = 0;
		// Matches do not overlap: "aaaa" holds "aa" twice.
		for (int index = m_text.indexOf(find); index >= 0; index = m_text.indexOf(find, index + find.length())) {
			result++;
		}
		return result;
	}

	/**
	 * The text before the first separator, or all of it when there is none.
	 */
	public String getPrefixUpTo(String separator) {
		int index = m_text.indexOf(separator);
		return index < 0 ? m_text : m_text.substring(0, index);
	}

	/**
	 * Replaces every occurrence of the literal text find (no pattern) and returns the result.
	 */
	public String replaceAll(String find, String replace) {
		// An empty find would match at every index and never advance, so the text is returned
		// unchanged.
		if (find.length() == 0) {
			return m_text;
		}
		StringBuffer result = new StringBuffer();
		int from = 0;
		// Literal matching, no regex: replacing "." with "-" in "a.b.c" gives "a-b-c".
		for (int index = m_text.indexOf(find); index >= 0; index = m_text.indexOf(find, from)) {
			result.append(m_text.substring(from, index)).append(replace);
			from = index + find.length();
		}
		m_text = result.append(m_text.substring(from)).toString();
		return m_text;
	}

	/**
	 * As replaceAll, with find matched in any case.
	 */
	public String replaceAllIgnoreCase(String find, String replace) {
		if (find.length() == 0) {
			return m_text;
		}
		StringBuffer result = new StringBuffer();
		// Matching runs on lower-case copies, and the pieces are cut from the original so the kept
		// text keeps its case.
		String lowerText = m_text.toLowerCase();
		String lowerFind = find.toLowerCase();
		int from = 0;
		for (int index = lowerText.indexOf(lowerFind); index >= 0; index = lowerText.indexOf(lowerFind, from)) {
			result.append(m_text.substring(from, index)).append(replace);
			from = index + find.length();
		}
		m_text = result.append(m_text.substring(from)).toString();
		return m_text;
	}

	/**
	 * Replaces the characters that XML 1.0 (UTF-8 data) does not allow with a space.
	 */
	public String replaceUtf8IllegalChars() {
		return replaceUtf8IllegalChars(' ');
	}

	public String replaceUtf8IllegalChars(char replace) {
		StringBuffer result = new StringBuffer(m_text.length());
		for (int i = 0; i < m_text.length(); i++) {
			char c = m_text.charAt(i);
			boolean legal = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
			// A valid surrogate pair (a character above 0xFFFF) is kept whole.
			if (Character.isHighSurrogate(c) && i + 1 < m_text.length() && Character.isLowSurrogate(m_text.charAt(i + 1))) {
				result.append(c).append(m_text.charAt(++i));
				continue;
			}
			// A surrogate without its partner is replaced.
			if (Character.isSurrogate(c)) {
				legal = false;
			}
			result.append(legal ? c : replace);
		}
		m_text = result.toString();
		return m_text;
	}

	/**
	 * Puts the prefix before each line of the text.
	 */
	public String appendLinesPrefix(String prefix) {
		StringBuffer result = new StringBuffer();
		int from = 0;
		// Each line keeps its newline. A trailing newline adds no empty prefixed line: "a\nb\n"
		// with "> " gives "> a\n> b\n". An empty text gives "".
		for (int index = m_text.indexOf('\n'); index >= 0; index = m_text.indexOf('\n', from)) {
			result.append(prefix).append(m_text.substring(from, index + 1));
			from = index + 1;
		}
		if (from < m_text.length()) {
			result.append(prefix).append(m_text.substring(from));
		}
		return result.toString();
	}

	/**
	 * The value's text padded with spaces to the width, after the text when atEnd is set,
	 * before it otherwise. A longer text is kept whole.
	 */
	public static String getPadded(Object value, int width, boolean atEnd) {
		// A null value is padded as "null". ("7", 3, false) gives "  7".
		StringBuffer result = new StringBuffer(String.valueOf(value));
		while (result.length() < width) {
			if (atEnd) {
				result.append(' ');
			} else {
				result.insert(0, ' ');
			}
		}
		return result.toString();
	}

	public static String getRandomString(int length) {
		StringBuffer result = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			result.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return result.toString();
	}

	public static byte[] getBytes(String text) {
		try {
			// StringUtil.ENCODING is used here and in fromBytes, so bytes written here read back
			// the same.
			return text.getBytes(StringUtil.ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Turned unchecked so that callers need not declare an exception for a missing
			// encoding.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public byte[] getBytes() {
		return getBytes(m_text);
	}

	public static String fromBytes(byte[] data) {
		return fromBytes(data, 0, data.length);
	}

	public static String fromBytes(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, StringUtil.ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Two hex digits for each byte.
	 */
	public static String fromHexBytes(byte[] data) throws PssInternalException {
		char[] result = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign bits of a negative byte: -1 (0xFF) gives index 15, so "FF".
			result[2 * i] = HEX[(data[i] >> 4) & 0xF];
			result[2 * i + 1] = HEX[data[i] & 0xF];
		}
		return new String(result);
	}

	/**
	 * The bytes that the hex text stands for.
	 */
	public byte[] toHexBytes() throws PssInternalException {
		if (m_text.length() % 2 != 0) {
			throw new InfraException(null, "hex text of odd length: " + m_text.length());
		}
		byte[] result = new byte[m_text.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Character.digit accepts both cases: "4a" gives 4 and 10, so the byte 0x4A.
			int high = Character.digit(m_text.charAt(2 * i), 16);
			int low = Character.digit(m_text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new InfraException(null, "not a hex text at " + (2 * i));
			}
			// Values above 0x7F wrap to negative bytes: "FF" gives -1.
			result[i] = (byte)((high << 4) | low);
		}
		return result;
	}

	/**
	 * The hex text of the text's UTF-8 bytes.
	 */
	public String toHexString() throws PssInternalException {
		return fromHexBytes(getBytes());
	}

	/**
	 * The text whose UTF-8 bytes the hex text stands for.
	 */
	public static String fromHexString(String hex) throws PssInternalException {
		return fromBytes(new EnhancedString(hex).toHexBytes());
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(getBytes());
	}

	public InputStream toInputStream() {
		return getInputStream();
	}

	public LineNumberReader getLineNumberReader() {
		return new LineNumberReader(new StringReader(m_text));
	}

	public void write(OutputStream out) throws PssInternalException {
		try {
			out.write(getBytes());
			// Flushed but not closed. The caller owns the stream.
			out.flush();
		} catch (IOException e) {
			throw new InfraException(e, "failed writing text to stream");
		}
	}

	public void saveToFile(String fileName) throws PssInternalException {
		saveToFile(fileName, false);
	}

	public void saveToFile(String fileName, boolean append) throws PssInternalException {
		try {
			// Without append the file is overwritten.
			FileOutputStream out = new FileOutputStream(fileName, append);
			try {
				out.write(getBytes());
			} finally {
				// Closed in finally, so the file is released even when the write fails.
				out.close();
			}
		} catch (IOException e) {
			throw new InfraException(e, "failed saving text to file " + fileName);
		}
	}
}
