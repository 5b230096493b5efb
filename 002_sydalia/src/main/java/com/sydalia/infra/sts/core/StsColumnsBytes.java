package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * The column names of a unit encoded as bytes in the "$LF$\n"-separated text format, between the
 * COLUMNS_START and COLUMNS_END markers that StsUnit reads back.
 */
public class StsColumnsBytes extends StsRow
{
	private byte[] m_data;

	public StsColumnsBytes(String... columns) throws PssInternalException
	{
		super(columns);
		// Start marker, each column, then end marker, each followed by the separator: columns a, b
		// give START, a, b, END, each followed by the separator.
		StringBuffer buffer = new StringBuffer().append(StsUnit.COLUMNS_START).append(SeperatedFieldsInputStream.SEPARATOR);
		for (String column : columns)
			buffer.append(column).append(SeperatedFieldsInputStream.SEPARATOR);
		buffer.append(StsUnit.COLUMNS_END).append(SeperatedFieldsInputStream.SEPARATOR);
		m_data = EnhancedString.getBytes(buffer.toString());
	}

	public byte[] getDataBytes()
	{
		return m_data;
	}
}
