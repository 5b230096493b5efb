package com.sydalia.api.retriever.query;

/**
 * An item of a FROM clause: the source table, the name the query knows it by and the summary
 * level of its data.
 */
public class FromInfo
{
	private String m_sourceName;

	private String m_queryName;

	private int m_summaryLevelType;

	public String getSourceName()
	{
		return m_sourceName;
	}

	/**
	 * The level is set with the table, so it always belongs to the current source name.
	 */
	public void setSourceName(String sourceName, int summaryLevelType)
	{
		m_sourceName = sourceName;
		m_summaryLevelType = summaryLevelType;
	}

	public String getQueryName()
	{
		return m_queryName;
	}

	public void setQueryName(String queryName)
	{
		m_queryName = queryName;
	}

	public int getSummaryLevelType()
	{
		return m_summaryLevelType;
	}

	public String toString()
	{
		// Gives "PS_STATS s" when the query name differs and just "PS_STATS" when it matches, as
		// written in a FROM clause.
		return (m_queryName == null || m_queryName.equalsIgnoreCase(m_sourceName)) ? m_sourceName : m_sourceName + " " + m_queryName;
	}
}
