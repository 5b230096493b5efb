/*
 * Decodes web escapes in a string: %uXXXX sequences become single characters, and runs of %XX
 * bytes are decoded together as UTF-8 through getURLasUTF. Anything that cannot be decoded is
 * copied through literally. getURLasUTF works on a shared byte array and a shared decoder, which
 * is why it is synchronized. illegalChar filters out control characters, surrogates and
 * noncharacters in both paths.
 */
package com.sydalia.javaperf.tac;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class StringUtil {
	/**
	 * Shared scratch buffer of 100 bytes; one escape run longer than that overflows it. Access
	 * is serialized by getURLasUTF.
	 */
	private static byte[] byteArray = new byte[100];
	/**
	 * A single decoder instance shared by all callers, so it is only used inside the synchronized
	 * getURLasUTF.
	 */
	private static CharsetDecoder dec =
		Charset.forName("UTF-8").newDecoder();

	/**
	 * Text between escapes is copied through via copyFrom, and pos jumps past whatever each escape
	 * consumed. For example, "a%u0041b" yields "aAb".
	 */
	public static final String encodeWebEscape(String encodedString) {
		try
		{
			int copyFrom = 0;
			int pos = 0;
			StringBuffer ret = new StringBuffer(encodedString.length());
			StringBuffer toConvert = new StringBuffer(encodedString.length());
			int startConvert = 0;
			while ((pos = encodedString.indexOf("%",pos)) >= 0)
			{
				try{
					ret.append(encodedString.substring(copyFrom, pos));
					char c = encodedString.charAt(pos+1);
					if (c == 'u') {
						String num =
							encodedString.substring(pos + 2, pos + 6);

						try {
							int numVal;
							numVal = Integer.parseInt(num, 16);
							char newChar = (char) numVal;
							// An illegal %u result keeps the '%' and advances one character. The
							// remaining "uXXXX" is then copied as plain text.
							if (illegalChar(newChar)) {
								ret.append(encodedString.charAt(pos));
								pos++;
							}
							else {
								ret.append(newChar);
								pos += 6;
							}
						} catch (NumberFormatException nfe) {
							// keep on parsing
							ret.append(encodedString.charAt(pos));
							pos++;
						}
					}
					else if (validHexaChar(c) &&
							validHexaChar(encodedString.charAt(pos + 2))) {
						// Consecutive %XX escapes (never %u) are gathered into one run, so
						// multi-byte UTF-8 sequences such as "%C3%A9" decode together.
						startConvert = pos;
						do{
							pos += 3;
						} while (pos < encodedString.length() &&
								encodedString.charAt(pos) == '%' &&
								encodedString.charAt(pos+1) != 'u' &&
								validHexaChar(encodedString.charAt(pos+1)) &&
								validHexaChar(encodedString.charAt(pos+2)));
						toConvert.append(encodedString.substring(startConvert, pos));
						if (toConvert.length() == 0) {
							// No characters to convert, just skip and continue
						}
						else {
							try {
								ret.append(getURLasUTF(toConvert));
							} catch (Exception ex) {
								// On a decoding failure only the first escape is kept literally,
								// and pos rewinds to just after it. For example, for a 6-character
								// run "%FF%41", pos moves back 3, so "%41" is retried on its own.
								ret.append(toConvert.substring(0,3));
								pos = pos - toConvert.length() + 3;
							}
							toConvert.delete(0,toConvert.length());
						}
					}
					else {
						ret.append(encodedString.charAt(pos));
						pos++;
					}
					copyFrom = pos;
				}catch (Exception ee) {
					ret.append(encodedString.charAt(pos));
					pos++;
					copyFrom = pos;
				}
			}

			ret.append(encodedString.substring(copyFrom, encodedString.length()));
			
			return ret.toString();
		} catch (Exception e)
		{
			return encodedString;
		}
	}

	/**
	 * The run must consist only of well-formed %XX escapes. Bytes whose value is an illegal
	 * character are stored as their three literal characters. The decoder is set to report
	 * malformed input, so bad UTF-8 throws instead of being replaced.
	 */
	public static synchronized String getURLasUTF(StringBuffer convert) throws CharacterCodingException {
		String ret = null;
		int i=0;
		int pos = 0;
		while ((pos = convert.indexOf("%", pos)) >= 0) {
			String num = convert.substring(pos + 1, pos + 3);
			int numVal = Integer.parseInt(num, 16);
			char newChar = (char) numVal;
			if (illegalChar(newChar)) {
				byteArray[i] = (byte)'%';
				byteArray[i+1] = (byte) convert.charAt(pos+1);
				byteArray[i+2] = (byte) convert.charAt(pos+2);
				i=i+3;
			}
			else {
				byteArray[i] = (byte) numVal;
				i++;
			}
			pos += 3;
		}

		dec.onMalformedInput(CodingErrorAction.REPORT);
		dec.onUnmappableCharacter(CodingErrorAction.REPORT);

		ret = dec.decode(ByteBuffer.wrap(byteArray,0,i)).toString();

		// An empty decode is reported as a failure, so encodeWebEscape falls back to copying the
		// escape literally.
		if (ret.length()==0) {
			throw new CharacterCodingException();
		}
		return ret;
	}

	public static boolean validHexaChar(char c) {
		if (Character.isDigit(c))
			return true;
		else if (c>='a' && c<='f')
			return true;
		else if (c>='A' && c <='F')
			return true;
		else
			return false;
	}

	public static boolean validHexaString(String hexStr) {
		for (int i = 0; i < hexStr.length(); i++) {
			if (!validHexaChar(hexStr.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Returns true for C0 controls other than tab, LF and CR, for DEL, for surrogates D800–DFFF
	 * and for FFFE/FFFF. All other characters are legal.
	 */
	public static final boolean illegalChar(char c) {
		if (!(c <= 0x001F || c == 0x007F
					|| (c >= 0xD800 && c <= 0xDFFF)
					|| (c >= 0xFFFE && c <= 0xFFFF))) {
			return false;
		}
		if (c <= 0x001F) {
			if (c == 0x0009
					|| c == 0x000A
					|| c == 0x000D)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else if (c == 0x007F) {
			return true;
		}
		else if (c <= 0xDFFF && c >= 0xD800) {
			return true;
		}
		else if (c >= 0xFFFE) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Deletes from the last occurrence of ending, which is the suffix itself once endsWith holds.
	 * An empty ending deletes nothing but still returns true.
	 */
	public static boolean deleteEnding(StringBuffer sbf, String ending) {
		boolean deletePerformed = false;
		if (sbf.toString().endsWith(ending)) {
			sbf = sbf.delete(sbf.toString().lastIndexOf(ending), sbf.length());
			deletePerformed = true;
		}
		return deletePerformed;
	}
}
