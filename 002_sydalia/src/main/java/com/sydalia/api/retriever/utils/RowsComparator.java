package com.sydalia.api.retriever.utils;

import com.sydalia.api.retriever.query.OrderByColumnInfo;

import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

/**
 * Orders the row elements of a result set by the ORDER BY columns of a query, each ascending or
 * descending, numbers by value. A column of unknown type (-1) takes the type that the row gives
 * it.
 */
public class RowsComparator implements Comparator<Object>
{
	private final List<?> m_orderByItems;

	private final int[] m_colsDataTypes;

	public RowsComparator(List<?> orderByItems, int[] colsDataTypes)
	{
		m_orderByItems = orderByItems;
		m_colsDataTypes = colsDataTypes;
	}

	public int compare(Object row1, Object row2)
	{
		for (int i = 0; i < m_orderByItems.size(); i++)
		{
			OrderByColumnInfo column = (OrderByColumnInfo) m_orderByItems.get(i);
			Element field1 = ((Element) row1).getChild(column.getLogName());
			Element field2 = ((Element) row2).getChild(column.getLogName());
			// m_colsDataTypes is indexed in step with m_orderByItems, so it needs at least one
			// entry per ORDER BY column.
			int dataType = m_colsDataTypes[i];
			// For type -1, only the first row's type attribute is read, and the second row's text
			// is compared under that same type.
			if (dataType == -1 && field1.getAttributeValue("type") != null)
			{
				dataType = Integer.parseInt(field1.getAttributeValue("type"));
			}
			int rc = ValueComperator.compareValues(field1.getText(), field2.getText(), dataType);
			if (rc != 0)
			{
				// The first column that differs decides, and descending flips its sign. Later
				// columns only break ties.
				return column.isAscending() ? rc : -rc;
			}
		}
		return 0;
	}
}
