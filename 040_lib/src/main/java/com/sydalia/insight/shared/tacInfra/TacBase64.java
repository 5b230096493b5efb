package com.sydalia.insight.shared.tacInfra;

import com.sydalia.shared.util.hash.ConsistentHashValue;

/**
 * 64-bit hashes of names and texts, and their short Base64 form: eleven characters, six bits each,
 * most significant first.
 */
public class TacBase64
{
	private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final int LENGTH = 11;

	/**
	 * The consistent 64-bit hash of the text.
	 */
	public static long getHashCode(String text)
	{
		return ConsistentHashValue.getHashValue(text);
	}

	public static String TACConvertToBase64(long value)
	{
		char[] chars = new char[LENGTH];
		// 11 characters × 6 bits = 66 bits, so the first character holds only the top 4 bits: 1
		// gives "AAAAAAAAAAB", and -1 gives "P" followed by ten "/".
		for (int i = LENGTH - 1; i >= 0; i--)
		{
			chars[i] = DIGITS.charAt((int) (value & 0x3f));
			value >>>= 6;
		}
		return new String(chars);
	}

	/**
	 * The inverse of TACConvertToBase64; a character outside the alphabet throws
	 * IllegalArgumentException.
	 */
	public static long TACConvertFromBase64(String base64)
	{
		long value = 0;
		for (int i = 0; i < base64.length(); i++)
		{
			int digit = DIGITS.indexOf(base64.charAt(i));
			if (digit < 0)
			{
				throw new IllegalArgumentException("Not a Base64 hash: " + base64);
			}
			// Input longer than 11 characters shifts out the high bits; an empty string gives 0.
			value = (value << 6) | digit;
		}
		return value;
	}

	public static String TACCalculateBase64Hash(String text)
	{
		return TACConvertToBase64(getHashCode(text));
	}

	/**
	 * The Base64 form of the text's 32-bit String hash, as hashes were made before the 64-bit one.
	 */
	public static String orig_TACCalculateBase64Hash(String text)
	{
		// The int hash is sign-extended to long, so any negative hash starts with "P".
		return TACConvertToBase64(text.hashCode());
	}
}
