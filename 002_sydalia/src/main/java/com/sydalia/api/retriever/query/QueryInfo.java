/*
 * Holds one query as it moves through the flow. The parser sets its description, datasource,
 * summary level, params, single queries, order-by columns and formatters, and later steps set the
 * final datasource string, the result set and the error flag. The params map and the single query
 * group are created with the object and never replaced, so callers add to them through their
 * getters. dump writes the query as indented text and is called from ReqInfo.dump.
 */
package com.sydalia.api.retriever.query;

import com.sydalia.api.retriever.FocalPoint.Dump;
import com.sydalia.api.retriever.FocalPoint.Dumpable;
import com.sydalia.api.retriever.format.QueryFormattersInfo;
import com.sydalia.api.retriever.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * One query of a request: the datasource that answers it, its single queries (joined into one
 * statement), its parameters and formatters, and after execution its result set or its error.
 */
public class QueryInfo implements Dumpable
{
	/**
	 * Fixed at construction; the translator uses it to pick the product's dictionary.
	 */
	private final String m_productId;

	private String m_desc;

	private String m_dataSourceName;

	private String m_summaryLevelStr;

	/**
	 * Stays false until a later step calls setIsError.
	 */
	private boolean m_isError = false;

	/**
	 * Returned live by getParams, so the parser's puts change this map directly.
	 */
	private HashMap<String, String> m_params = new HashMap<String, String>();

	private QueryFormattersInfo m_queryFormatters;

	private final SingleQueryGroup m_singleQueryGroup = new SingleQueryGroup();

	/**
	 * Written into dump only when it is not null.
	 */
	private String m_strDataSourceFinalString;

	/**
	 * Null until the query has been executed and a result set is stored.
	 */
	private Element m_resultSet;

	public QueryInfo(String productId)
	{
		m_productId = productId;
	}

	public String getProductId()
	{
		return m_productId;
	}

	public String getDesc()
	{
		return m_desc;
	}

	public void setDesc(String desc)
	{
		m_desc = desc;
	}

	public String getDataSourceName()
	{
		return m_dataSourceName;
	}

	public void setDataSourceName(String dataSourceName)
	{
		m_dataSourceName = dataSourceName;
	}

	public boolean getIsError()
	{
		return m_isError;
	}

	public void setIsError(boolean isError)
	{
		m_isError = isError;
	}

	public HashMap<String, String> getParams()
	{
		return m_params;
	}

	public QueryFormattersInfo getQueryFormatters()
	{
		return m_queryFormatters;
	}

	public void setQueryFormatters(QueryFormattersInfo queryFormatters)
	{
		m_queryFormatters = queryFormatters;
	}

	public SingleQueryGroup getSingleQueryGroup()
	{
		return m_singleQueryGroup;
	}

	public Iterator<SingleQueryInfo> getAllSingleQueries()
	{
		return m_singleQueryGroup.getSingleQueriesList().iterator();
	}

	/**
	 * @return the first single query, or null when the query has none
	 */
	public SingleQueryInfo getTopSingleQuery()
	{
		// Checking for an empty list first avoids an IndexOutOfBoundsException from get(0).
		return m_singleQueryGroup.getSingleQueriesList().isEmpty() ? null
				: m_singleQueryGroup.getSingleQueriesList().get(0);
	}

	public String getSummaryLevelStr()
	{
		return m_summaryLevelStr;
	}

	public void setSummaryLevelStr(String summaryLevelStr)
	{
		m_summaryLevelStr = summaryLevelStr;
	}

	/**
	 * @return the number of the query's summary level, 0 when it has none
	 */
	public int getSummaryLevelType()
	{
		// The conversion runs on every call, so a change through setSummaryLevelStr shows up at
		// once.
		return Utils.summeryLevelStringToNum(m_summaryLevelStr);
	}

	public String getstrDataSourceFinalString()
	{
		return m_strDataSourceFinalString;
	}

	public void setstrDataSourceFinalString(String strDataSourceFinalString)
	{
		m_strDataSourceFinalString = strDataSourceFinalString;
	}

	public Element getResultSet()
	{
		return m_resultSet;
	}

	public void setResultSet(Element resultSet)
	{
		m_resultSet = resultSet;
	}

	public String dump(int indent)
	{
		// An error query gets " (error)" after its datasource, for example "query cpu datasource
		// PW (error)".
		StringBuffer sb = new StringBuffer(Dump.getIndentStr(indent)).append("query ").append(m_desc)
				.append(" datasource ").append(m_dataSourceName).append(m_isError ? " (error)" : "").append("\n");
		for (SingleQueryInfo singleQuery : m_singleQueryGroup.getSingleQueriesList())
		{
			// Single queries are indented two more than the query line, in list order.
			sb.append(singleQuery.dump(indent + 2));
		}
		if (m_strDataSourceFinalString != null)
		{
			sb.append(Dump.getIndentStr(indent + 2)).append(m_strDataSourceFinalString).append("\n");
		}
		return sb.toString();
	}
}
