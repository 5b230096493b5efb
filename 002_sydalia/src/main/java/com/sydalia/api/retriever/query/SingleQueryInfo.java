package com.sydalia.api.retriever.query;

import com.sydalia.api.retriever.FocalPoint.Dump;
import com.sydalia.api.retriever.FocalPoint.Dumpable;
import com.sydalia.shared.retriever.BindVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One SELECT of a query: its selected columns by logical name, its FROM items, its WHERE
 * conditions and, once executed with bind variables, their values.
 */
public class SingleQueryInfo implements Dumpable
{
	/**
	 * The constants are padded with spaces and singleQueryIteratorFactory compares with equals, so
	 * pass these constants and not a bare "SELECT".
	 */
	public static final String SELECT = " SELECT ";

	public static final String FROM = " FROM ";

	public static final String WHERE = " WHERE ";

	/**
	 * LinkedHashMap keeps the columns in request order; a repeated logical name replaces the value
	 * but keeps its first position.
	 */
	private final LinkedHashMap<String, ColumnInfo> m_selectedItems = new LinkedHashMap<String, ColumnInfo>();

	private final List<FromInfo> m_fromItems = new ArrayList<FromInfo>();

	/**
	 * Typed Object, but the parser adds only ConditionInfo, and PWTranslator casts every item to
	 * it.
	 */
	private final List<Object> m_whereItems = new ArrayList<Object>();

	private final List<BindVariable> m_bindVariables = new ArrayList<BindVariable>();

	public void addItemToSelect(ColumnInfo column)
	{
		// Keyed by the logical name as it is now; a null name is kept under the null key.
		m_selectedItems.put(column.getLogName(), column);
	}

	/**
	 * @return the selected columns by logical name, in the order of the request
	 */
	public HashMap<String, ColumnInfo> getSelectedItems()
	{
		return m_selectedItems;
	}

	public void addItemToFrom(FromInfo from)
	{
		m_fromItems.add(from);
	}

	/**
	 * @return the FROM item whose query name or source name is the given one (case ignored), or
	 *         null
	 */
	public FromInfo getFromItem(String name)
	{
		for (FromInfo from : m_fromItems)
		{
			// A null name matches nothing; the first FROM item that matches wins, on either its
			// query name or its source name.
			if (name != null && (name.equalsIgnoreCase(from.getQueryName()) || name.equalsIgnoreCase(from.getSourceName())))
			{
				return from;
			}
		}
		return null;
	}

	public void addCondToWhere(ConditionInfo condition)
	{
		m_whereItems.add(condition);
	}

	public List<Object> getWhereItems()
	{
		return m_whereItems;
	}

	/**
	 * @param clause SELECT, FROM or WHERE
	 * @return the items of that clause: the selected columns, the FROM items or the conditions
	 */
	public Iterator<?> singleQueryIteratorFactory(String clause)
	{
		if (SELECT.equals(clause))
		{
			return m_selectedItems.values().iterator();
		}
		if (FROM.equals(clause))
		{
			return m_fromItems.iterator();
		}
		if (WHERE.equals(clause))
		{
			return m_whereItems.iterator();
		}
		// An unknown clause gives an empty iterator, not an error.
		return Collections.EMPTY_LIST.iterator();
	}

	public int getBindVarablesNumber()
	{
		return m_bindVariables.size();
	}

	public void addBindVariable(BindVariable bindVariable)
	{
		m_bindVariables.add(bindVariable);
	}

	public List<BindVariable> getBindVariables()
	{
		return m_bindVariables;
	}

	public String dump(int indent)
	{
		// For example "select [DATESTAMP] from [PS_STATS s] where [...]".
		return new StringBuffer(Dump.getIndentStr(indent)).append("select ").append(m_selectedItems.keySet())
				.append(" from ").append(m_fromItems).append(" where ").append(m_whereItems).append("\n").toString();
	}
}
