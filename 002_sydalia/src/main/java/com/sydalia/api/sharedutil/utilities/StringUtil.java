package com.sydalia.api.sharedutil.utilities;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * String helpers of the data loader and the retriever.
 */
public class StringUtil
{
	/**
	 * Decodes the escapes of a web string: %uXXXX gives that character, and a run of %XX gives
	 * the characters of those bytes in charsetName. An escape that is not well formed stays as
	 * it is.
	 */
	public static String encodeWebEscape(String text, String charsetName)
	{
		StringBuffer result = new StringBuffer(text.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			if (c == '%' && pos + 1 < text.length() && text.charAt(pos + 1) == 'u' && isHex(text, pos + 2, 4))
			{
				// Pending bytes are decoded first, so characters keep their order.
				flush(bytes, result, charsetName);
				// One escape gives one UTF-16 unit, so a surrogate pair needs two %u escapes.
				result.append((char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
				pos += 6;
			}
			else if (c == '%' && isHex(text, pos + 1, 2))
			{
				// Bytes are gathered so that a run such as %C3%A9 in UTF-8 decodes as one
				// character.
				bytes.write(Integer.parseInt(text.substring(pos + 1, pos + 3), 16));
				pos += 3;
			}
			else
			{
				flush(bytes, result, charsetName);
				result.append(c);
				pos++;
			}
		}
		flush(bytes, result, charsetName);
		return result.toString();
	}

	private static boolean isHex(String text, int start, int count)
	{
		// An escape cut short at the end of the text stays literal.
		if (start + count > text.length())
			return false;
		for (int i = start; i < start + count; i++)
		{
			if (Character.digit(text.charAt(i), 16) < 0)
				return false;
		}
		return true;
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuffer result, String charsetName)
	{
		if (bytes.size() == 0)
			return;
		try
		{
			// An unknown charset throws ApiRTException. Bytes the charset cannot decode are
			// replaced by the decoder.
			result.append(bytes.toString(charsetName));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ApiRTException(e);
		}
		bytes.reset();
	}

	/**
	 * @return text with each key of replacements replaced by its value
	 */
	public static String replace(String text, Map<String, String> replacements)
	{
		for (Map.Entry<String, String> replacement : replacements.entrySet())
		{
			// Keys are applied in the map's order, and text produced by one replacement can be
			// matched by a later key.
			text = text.replace(replacement.getKey(), replacement.getValue());
		}
		return text;
	}
}
