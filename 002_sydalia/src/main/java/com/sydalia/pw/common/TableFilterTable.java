package com.sydalia.pw.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The filtering of the columns of a warehouse table, a line a column in the order of the table.
 */
public class TableFilterTable
{
	private String m_tableName;
	private List<TableFilterLine> m_lines = new ArrayList<TableFilterLine>();

	public TableFilterTable(String p_tableName)
	{
		m_tableName = p_tableName;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public void addFilterLine(TableFilterLine p_line)
	{
		m_lines.add(p_line);
	}

	/**
	 * Replaces the line of the same column, or adds the line when the table has none.
	 */
	public void updateFilterLine(TableFilterLine p_line)
	{
		for (int i = 0; i < m_lines.size(); i++)
		{
			// Names are compared case-sensitively, and every stored line needs a non-null column
			// name, or this throws.
			if (m_lines.get(i).getColumnName().equals(p_line.getColumnName()))
			{
				// Replacing in place keeps the line's position, so the column order of the table
				// is kept.
				m_lines.set(i, p_line);
				return;
			}
		}
		m_lines.add(p_line);
	}

	public List<TableFilterLine> getFilterLines()
	{
		// The list itself is returned, so a caller's changes change this table.
		return m_lines;
	}

	/**
	 * @return the names of the columns that are handled
	 */
	public List<String> getHandledColumnsNames()
	{
		List<String> names = new ArrayList<String>();
		for (TableFilterLine line : m_lines)
		{
			if (line.shouldColumnBeHandled())
				names.add(line.getColumnName());
		}
		return names;
	}
}
