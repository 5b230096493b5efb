package com.sydalia.api.retriever.query;

/**
 * A column that orders the rows of a query, ascending or descending.
 */
public class OrderByColumnInfo
{
	private String m_logName;

	private String m_phyName;

	/**
	 * Ascending unless the parser saw order="desc".
	 */
	private boolean m_ascending = true;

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

	public boolean isAscending()
	{
		return m_ascending;
	}

	public void setAscending(boolean ascending)
	{
		m_ascending = ascending;
	}
}
