package com.sydalia.api.retriever.query;

/**
 * A selected column: its logical name, which names it in the result rows, its physical
 * expression once translated, the FROM item it comes from, and its data type (a java.sql.Types
 * value, -1 while unknown).
 */
public class ColumnInfo
{
	/**
	 * Also the key of the column in its single query's selection; changing it after the column was
	 * added does not re-key it.
	 */
	private String m_logName;

	private String m_phyName;

	private String m_source;

	private int m_dataType = -1;

	public String getLogName()
	{
		return m_logName;
	}

	public void setLogName(String logName)
	{
		m_logName = logName;
	}

	public String getPhyName()
	{
		return m_phyName;
	}

	public void setPhyName(String phyName)
	{
		m_phyName = phyName;
	}

	public String getSource()
	{
		return m_source;
	}

	public void setSource(String source)
	{
		m_source = source;
	}

	public int getDataType()
	{
		return m_dataType;
	}

	public void setDataType(int dataType)
	{
		m_dataType = dataType;
	}

	public String toString()
	{
		return m_logName;
	}
}
