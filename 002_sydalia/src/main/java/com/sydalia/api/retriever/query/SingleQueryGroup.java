/*
 * Keeps the single queries and the order-by columns of a query in two lists, in the order they are
 * added. The getters return the lists themselves, not copies, so callers see and can change this
 * group's contents.
 */
package com.sydalia.api.retriever.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The single queries of a query, in order, and the columns that order the query's rows.
 */
public class SingleQueryGroup
{
	/**
	 * Order matters: QueryInfo.getTopSingleQuery returns the first entry.
	 */
	private final List<SingleQueryInfo> m_singleQueries = new ArrayList<SingleQueryInfo>();

	private final List<OrderByColumnInfo> m_orderByItems = new ArrayList<OrderByColumnInfo>();

	public List<SingleQueryInfo> getSingleQueriesList()
	{
		return m_singleQueries;
	}

	public void addSingleQuery(SingleQueryInfo singleQuery)
	{
		m_singleQueries.add(singleQuery);
	}

	public List<OrderByColumnInfo> getOrderByItemsList()
	{
		return m_orderByItems;
	}

	public Iterator<OrderByColumnInfo> getOrderByItemsIterator()
	{
		return m_orderByItems.iterator();
	}

	public void addOrderByItem(OrderByColumnInfo orderByItem)
	{
		m_orderByItems.add(orderByItem);
	}
}
