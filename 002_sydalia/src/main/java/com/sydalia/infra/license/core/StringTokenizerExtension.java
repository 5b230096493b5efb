package com.sydalia.infra.license.core;

/**
 * Splits a text at a delimiter like StringTokenizer, but keeps the empty fields between two
 * delimiters, so that each field stays in its place ("a;;c" gives "a", "", "c").
 */
public class StringTokenizerExtension
{
	private String m_text;

	private String m_delimiter;

	/**
	 * Where the next field starts; past the end when none is left.
	 */
	private int m_position = 0;

	public StringTokenizerExtension(String text, String delimiter)
	{
		m_text = text;
		m_delimiter = delimiter;
	}

	public boolean hasMoreTokens()
	{
		// Empty text has no field; otherwise a trailing delimiter yields a final empty field ("a;"
		// gives "a", "").
		return m_position <= m_text.length() && m_text.length() > 0;
	}

	public String nextToken()
	{
		int end = m_text.indexOf(m_delimiter, m_position);
		if (end < 0)
		{
			end = m_text.length();
		}
		String token = m_text.substring(m_position, end);
		// Skips the whole delimiter, so it may be longer than one character.
		m_position = end + m_delimiter.length();
		return token;
	}
}
