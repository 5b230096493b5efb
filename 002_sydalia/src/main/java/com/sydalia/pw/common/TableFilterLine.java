package com.sydalia.pw.common;

/**
 * The filtering of one column of a warehouse table (a row of PS_PWTF_TABLES_FILTER): whether the
 * column is handled, a condition on its values and a free SQL text that replaces it.
 */
public class TableFilterLine
{
	private String m_columnName;
	private String m_handleColumn;
	private String m_operator;
	private String m_value;
	private String m_freeSql;

	/**
	 * @param p_handleColumn "T" when the column is handled
	 */
	public TableFilterLine(String p_columnName, String p_handleColumn, String p_operator, String p_value, String p_freeSql)
	{
		// The values are stored as given, with no check for null.
		m_columnName = p_columnName;
		m_handleColumn = p_handleColumn;
		m_operator = p_operator;
		m_value = p_value;
		m_freeSql = p_freeSql;
	}

	public String getColumnName()
	{
		return m_columnName;
	}

	public boolean shouldColumnBeHandled()
	{
		// Only an exact "T" counts; "t", null or any other value means the column is not handled.
		return "T".equals(m_handleColumn);
	}

	/**
	 * @return the operator of the condition, or null when the column has none
	 */
	public String getColumnOperator()
	{
		return m_operator;
	}

	public String getColumnValue()
	{
		return m_value;
	}

	public String getColumnFreeSql()
	{
		return m_freeSql;
	}
}
