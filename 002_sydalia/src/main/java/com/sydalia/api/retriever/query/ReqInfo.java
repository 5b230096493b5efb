package com.sydalia.api.retriever.query;

import com.sydalia.api.retriever.FocalPoint.Dump;
import com.sydalia.api.retriever.FocalPoint.Dumpable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A retriever request: its id, its product and its queries, which the flow's managers translate,
 * execute and format in turn.
 */
public class ReqInfo implements Dumpable
{
	/** The performance log text of the request, or null when the product logs no performance. */
	public StringBuffer m_performanceStr;

	/**
	 * The parser gives 0 when the request element has no id attribute.
	 */
	private final int m_reqId;

	private final String m_productId;

	/**
	 * Kept in the order they were added, which is the order of the XML request.
	 */
	private final List<QueryInfo> m_queries = new ArrayList<QueryInfo>();

	public ReqInfo(int reqId, String productId)
	{
		m_reqId = reqId;
		m_productId = productId;
	}

	public int getReqId()
	{
		return m_reqId;
	}

	public String getProductId()
	{
		return m_productId;
	}

	public void addQuery(QueryInfo query)
	{
		m_queries.add(query);
	}

	public Iterator<QueryInfo> getAllQueriesIterator()
	{
		// Iterates over the list itself, so adding a query while iterating throws
		// ConcurrentModificationException.
		return m_queries.iterator();
	}

	public String dump(int indent)
	{
		StringBuffer sb = new StringBuffer(Dump.getIndentStr(indent)).append("request ").append(m_reqId)
				.append(" product ").append(m_productId).append("\n");
		for (QueryInfo query : m_queries)
		{
			sb.append(query.dump(indent + 2));
		}
		return sb.toString();
	}

	public String toString()
	{
		// The whole dump of every query, so it can be long.
		return dump(0);
	}
}
