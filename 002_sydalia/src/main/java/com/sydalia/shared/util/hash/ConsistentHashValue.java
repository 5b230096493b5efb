package com.sydalia.shared.util.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 64-bit hash of a text that is the same in every JVM and every run (String.hashCode is only 32
 * bits wide), so that it can name generated classes and be stored in the database. SQL texts can
 * also be hashed with their constants removed, so that statements differing only in literal values
 * share one hash.
 */
public class ConsistentHashValue
{
	private static final String COLLAPSED_TOKEN = "?";

	/**
	 * The first eight bytes of the text's MD5 digest, without the sign bit.
	 */
	public static long getHashValue(String text)
	{
		try
		{
			// UTF-8 bytes keep the hash the same whatever the platform's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			long hash = 0;
			for (int i = 0; i < 8; i++)
			{
				// Big-endian: digest[0] becomes the highest byte of the hash.
				hash = (hash << 8) | (digest[i] & 0xff);
			}
			// Clearing the sign bit keeps the hash between 0 and Long.MAX_VALUE.
			return hash & Long.MAX_VALUE;
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must support MD5 and UTF-8, so these catches are not expected to
			// run.
			throw new IllegalStateException(e.toString());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * The hash of the SQL text with its constants replaced and its white space collapsed.
	 */
	public static long getCollapsedHashValue(String sql)
	{
		return getHashValue(getMutatedSqlText(sql, COLLAPSED_TOKEN, true));
	}

	/**
	 * Replaces each string literal ('...', with '' inside) and each number that does not belong to
	 * a name by the token. With collapse, each run of white space becomes one blank and the ends
	 * are trimmed.
	 */
	public static String getMutatedSqlText(String sql, String token, boolean collapse)
	{
		// For example, "WHERE id = 42 AND n = 'O''Brien'" becomes "WHERE id = ? AND n = ?".
		StringBuffer result = new StringBuffer(sql.length());
		int length = sql.length();
		int i = 0;
		while (i < length)
		{
			char c = sql.charAt(i);
			if (c == '\'')
			{
				// An unclosed literal runs to the end of the text and becomes one token.
				i = skipString(sql, i);
				result.append(token);
			}
			else if (Character.isDigit(c) && !isNamePart(result))
			{
				// Letters and dots continue the number, so "1.5e3" or "0x1F" each become one
				// token.
				while ((i < length) && (Character.isLetterOrDigit(sql.charAt(i)) || (sql.charAt(i) == '.')))
				{
					i++;
				}
				result.append(token);
			}
			else if (collapse && Character.isWhitespace(c))
			{
				while ((i < length) && Character.isWhitespace(sql.charAt(i)))
				{
					i++;
				}
				result.append(' ');
			}
			else
			{
				result.append(c);
				i++;
			}
		}
		// Without collapse the white space is copied as it is.
		return collapse ? result.toString().trim() : result.toString();
	}

	/**
	 * The index after the string literal that starts at start.
	 */
	private static int skipString(String sql, int start)
	{
		int i = start + 1;
		while (i < sql.length())
		{
			if (sql.charAt(i) == '\'')
			{
				if ((i + 1 < sql.length()) && (sql.charAt(i + 1) == '\''))
				{
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return i;
	}

	private static boolean isNamePart(StringBuffer before)
	{
		if (before.length() == 0)
		{
			return false;
		}
		char last = before.charAt(before.length() - 1);
		return Character.isLetterOrDigit(last) || (last == '_') || (last == '$') || (last == '#') || (last == '@');
	}
}
