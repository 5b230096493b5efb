/*
 * Turns a parsed XML request into a ReqInfo tree. buildRequestInfo reads the request element and
 * its id, buildQuery fills one QueryInfo for each query element, and buildSingleQuery fills the
 * select, from and where parts of each single query. The product id given to buildRequestInfo is
 * passed to every query and to its formatters. The generator keeps no state between calls, and
 * each call builds new objects. A missing optional list element is read as an empty list through
 * children.
 */
package com.sydalia.api.retriever.parsing;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.execution.pw.PWExecutionUtils;
import com.sydalia.api.retriever.format.QueryFormattersInfo;
import com.sydalia.api.retriever.format.TopNFormatInfo;
import com.sydalia.api.retriever.query.ColumnInfo;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.FromInfo;
import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.OrderByColumnInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.utils.Utils;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Builds the request information from the generic XML request of the retriever:
 * 
 * <pre>
 * &lt;requests&gt;
 *   &lt;request id="1" product="ai"&gt;
 *     &lt;query desc="cpu" datasource="PW" summary-level="H" top="10"&gt;
 *       &lt;param name="ranked-by" value="CPU"/&gt;
 *       &lt;single-query&gt;
 *         &lt;select&gt;&lt;column name="DATESTAMP" source="s"/&gt;...&lt;/select&gt;
 *         &lt;from&gt;&lt;table name="PS_STATS" query-name="s" summary-level="T5"/&gt;...&lt;/from&gt;
 *         &lt;where&gt;&lt;condition left="NAME" source="s" operation="eq" value="abc"/&gt;...&lt;/where&gt;
 *       &lt;/single-query&gt;
 *       &lt;order-by&gt;&lt;column name="DATESTAMP" order="desc"/&gt;&lt;/order-by&gt;
 *       &lt;formatter type="sort"/&gt;
 *     &lt;/query&gt;
 *   &lt;/request&gt;
 * &lt;/requests&gt;
 * </pre>
 * 
 * A condition compares its left column with a constant (value, with an optional db-type and
 * simple="false" for an expression) or with another column (right, right-source); the operations
 * are those of the translator (eq, neq, gt, ge, lt, le, lk, nlk, in, nin, or their SQL forms).
 */
public class RequestInfoGenerator
{
	/**
	 * Only the first request child of the root is read, since getChild returns the first match;
	 * any further request elements are ignored.
	 */
	public ReqInfo buildRequestInfo(Element root, String productId) throws FocalPointException
	{
		Element requestElement = root.getChild("request");
		if (requestElement == null)
		{
			// A root without a request child is rejected before any query is built.
			throw new FocalPointException(9020025, "no request element in " + root.getName());
		}
		ReqInfo request;
		try
		{
			// A missing id becomes "0", and the value is trimmed, so id=" 12 " gives 12; an id
			// such as "a1" raises NumberFormatException, which is wrapped below.
			request = new ReqInfo(Integer.parseInt(requestElement.getAttributeValue("id", "0").trim()), productId);
		}
		catch (NumberFormatException e)
		{
			throw new FocalPointException(9020025, "the request id is not a number", e);
		}
		// Queries are added in document order; a request with no query element gives a ReqInfo
		// with no queries.
		for (Iterator<?> iter = requestElement.getChildren("query").iterator(); iter.hasNext();)
		{
			request.addQuery(buildQuery((Element) iter.next(), productId));
		}
		return request;
	}

	private QueryInfo buildQuery(Element queryElement, String productId) throws FocalPointException
	{
		QueryInfo query = new QueryInfo(productId);
		query.setDesc(queryElement.getAttributeValue("desc"));
		// A query without a datasource attribute is given to the PW datasource.
		query.setDataSourceName(queryElement.getAttributeValue("datasource", "PW"));
		// The summary level is kept as text here; QueryInfo turns it into a number each time it is
		// asked.
		query.setSummaryLevelStr(queryElement.getAttributeValue("summary-level"));
		for (Iterator<?> iter = queryElement.getChildren("param").iterator(); iter.hasNext();)
		{
			Element param = (Element) iter.next();
			// The params go into a HashMap, so a second param with the same name replaces the
			// first one's value.
			query.getParams().put(param.getAttributeValue("name"), param.getAttributeValue("value"));
		}
		for (Iterator<?> iter = queryElement.getChildren("single-query").iterator(); iter.hasNext();)
		{
			query.getSingleQueryGroup().addSingleQuery(buildSingleQuery((Element) iter.next()));
		}
		Element orderBy = queryElement.getChild("order-by");
		if (orderBy != null)
		{
			for (Iterator<?> iter = orderBy.getChildren("column").iterator(); iter.hasNext();)
			{
				Element column = (Element) iter.next();
				OrderByColumnInfo orderByColumn = new OrderByColumnInfo();
				orderByColumn.setLogName(column.getAttributeValue("name"));
				// Any order other than "desc", in any case, gives ascending, and so does a missing
				// order: "DESC" gives false, while "asc" or no attribute gives true.
				orderByColumn.setAscending(!"desc".equalsIgnoreCase(column.getAttributeValue("order")));
				query.getSingleQueryGroup().addOrderByItem(orderByColumn);
			}
		}
		// Formatters are parsed only when the query has at least one formatter child; otherwise
		// the query's formatters stay null.
		if (queryElement.getChild("formatter") != null)
		{
			QueryFormattersInfo formatters = new QueryFormattersInfo();
			formatters.parseFromXML(queryElement, productId);
			// The top attribute is used only when a topN formatter was parsed; top="10" gives
			// setTopN(10). A top that is not a number is not caught here, so its
			// NumberFormatException leaves this method.
			TopNFormatInfo topN = (TopNFormatInfo) formatters.getFormatInfo("topN");
			if (topN != null && queryElement.getAttributeValue("top") != null)
			{
				topN.setTopN(Integer.parseInt(queryElement.getAttributeValue("top").trim()));
			}
			query.setQueryFormatters(formatters);
		}
		Logger.finest("Parsed query", new Object[] {query.getDesc()});
		return query;
	}

	private SingleQueryInfo buildSingleQuery(Element singleQueryElement)
	{
		SingleQueryInfo singleQuery = new SingleQueryInfo();
		// addItemToSelect keys columns by logical name, so a second column with the same name
		// replaces the first one's ColumnInfo and keeps the first one's position.
		for (Iterator<?> iter = children(singleQueryElement, "select", "column"); iter.hasNext();)
		{
			Element columnElement = (Element) iter.next();
			ColumnInfo column = new ColumnInfo();
			column.setLogName(columnElement.getAttributeValue("name"));
			column.setSource(columnElement.getAttributeValue("source"));
			singleQuery.addItemToSelect(column);
		}
		for (Iterator<?> iter = children(singleQueryElement, "from", "table"); iter.hasNext();)
		{
			Element tableElement = (Element) iter.next();
			FromInfo from = new FromInfo();
			// Unlike the query's summary level, a table's summary level is turned into a number
			// while parsing.
			from.setSourceName(tableElement.getAttributeValue("name"),
					Utils.summeryLevelStringToNum(tableElement.getAttributeValue("summary-level")));
			// The query name defaults to the table name, so getFromItem can find the table by
			// either name.
			from.setQueryName(tableElement.getAttributeValue("query-name", tableElement.getAttributeValue("name")));
			singleQuery.addItemToFrom(from);
		}
		for (Iterator<?> iter = children(singleQueryElement, "where", "condition"); iter.hasNext();)
		{
			Element conditionElement = (Element) iter.next();
			ConditionInfo condition = new ConditionInfo();
			OperandInfo left = new OperandInfo();
			left.setLogName(conditionElement.getAttributeValue("left"));
			left.setSource(conditionElement.getAttributeValue("source"));
			condition.setLeftOperand(left);
			// kept in its SQL form (eq gives =, lk gives like...), which the translator tests for
			condition.setOperation(PWExecutionUtils.translateOperation(conditionElement.getAttributeValue("operation", "eq")));
			OperandInfo right = new OperandInfo();
			// A value attribute makes the right side a constant; when both value and right are
			// given, value wins and right is ignored.
			if (conditionElement.getAttributeValue("value") != null)
			{
				right.setLogName(conditionElement.getAttributeValue("value"));
				right.setConstant(true);
				// The constant stays simple unless simple is exactly "false"; "FALSE" still counts
				// as simple.
				right.setSimple(!"false".equals(conditionElement.getAttributeValue("simple")));
				right.setDbType(conditionElement.getAttributeValue("db-type"));
			}
			else
			{
				right.setLogName(conditionElement.getAttributeValue("right"));
				right.setSource(conditionElement.getAttributeValue("right-source"));
			}
			condition.setRightOperand(right);
			// Only the exact text "true" sets the flag; any other value or a missing attribute
			// leaves the condition to the formatters.
			condition.setIgnoreByFormatters("true".equals(conditionElement.getAttributeValue("ignore-by-formatters")));
			singleQuery.addCondToWhere(condition);
		}
		return singleQuery;
	}

	private static Iterator<?> children(Element parent, String listName, String itemName)
	{
		Element list = parent.getChild(listName);
		// A missing list element, such as a single query with no where, yields an empty iterator,
		// so the loops add nothing.
		return (list == null) ? java.util.Collections.EMPTY_LIST.iterator() : list.getChildren(itemName).iterator();
	}
}
