/*
 * Turns one row of string values into the byte form of a text format whose fields each end with
 * "$LF$\n": first a "ROW" marker field, then each value. The rows of a unit are framed by putting
 * ROWS_START in front of the first row and ROWS_END behind the last, and each of these steps
 * copies into a new, longer array.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class StsRowBytes extends StsRow
{
	private static final String ROWS_START = "ROWS_START$LF$\n";
	private static final String ROWS_END = "ROWS_END$LF$\n";
	private static char[] ROW_WITH_SEPERATOR_CHARS;
	static
	{
		ROW_WITH_SEPERATOR_CHARS = new char["ROW$LF$\n".length()];
		"ROW$LF$\n".getChars(0, "ROW$LF$\n".length(), ROW_WITH_SEPERATOR_CHARS, 0);

	}
	private static char[] SEPERATOR_CHARS;
	static
	{
		SEPERATOR_CHARS = new char["$LF$\n".length()];
		"$LF$\n".getChars(0, "$LF$\n".length(), SEPERATOR_CHARS, 0);
	}
	private byte[] m_data;

	/**
	 * The buffer is appended to, not cleared, so the caller must empty it first. For data
	 * {"a","b"} the bytes come from "ROW$LF$\na$LF$\nb$LF$\n".
	 */
	public StsRowBytes(StringBuffer rowBuffer, String... data) throws PssInternalException
	{
		setData(data , rowBuffer);

	}

	private void setData(String[] data, StringBuffer rowBuffer) throws PssInternalException
	{
		rowBuffer.append(ROW_WITH_SEPERATOR_CHARS);
		for (int i = 0; i < data.length; i++)
		{
			rowBuffer.append(data[i]);
			rowBuffer.append(SEPERATOR_CHARS);
		}
		m_data = EnhancedString.getBytes(rowBuffer.toString());

	}

	/**
	 * Calling this twice puts the marker in front twice.
	 */
	public void addRowsPrefix() throws PssInternalException
	{
		byte[] rowsPrefix = EnhancedString.getBytes(ROWS_START);
		byte[] data = new byte[m_data.length+rowsPrefix.length];
		System.arraycopy(rowsPrefix, 0, data, 0, rowsPrefix.length);
		System.arraycopy(m_data, 0, data, rowsPrefix.length, m_data.length);
		m_data = data;
	}

	public void addRowsSuffix() throws PssInternalException
	{
		byte[] rowsPrefix = EnhancedString.getBytes(ROWS_END);
		byte[] data = new byte[m_data.length+rowsPrefix.length];
		System.arraycopy(m_data, 0, data, 0, m_data.length);
		System.arraycopy(rowsPrefix, 0, data, m_data.length, rowsPrefix.length);
		m_data = data;
	}

	public byte[] getDataBytes()
	{
		return m_data;
	}

	public String[] getData()
	{
		return null;
	}

}
