/*
 * Turns each QueryInfo into one SQL string, runs it on a pooled JDBC connection and stores the
 * rows on the query as a JDOM rowset. executeQueries drives the flow: buildStatement composes the
 * text and, as a side effect, records bind variables on the single queries. execute then binds
 * them in the order the single queries are iterated, so building must come before executing.
 * Failures are caught per query: the query is marked erroneous, the failure is logged and the loop
 * moves on. Subclasses supply only the pool name.
 */
package com.sydalia.api.retriever.execution.pw;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.FocalPoint.ResponseBuilder;
import com.sydalia.api.retriever.QueryResponseBuilder;
import com.sydalia.api.retriever.execution.IExecuter;
import com.sydalia.api.retriever.query.ColumnInfo;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.OrderByColumnInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.utils.Utils;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.retriever.BindVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Runs the translated queries of the performance warehouse on a connection of the pool that the
 * subclass names: builds each query's SQL statement from its single queries (joined by UNION) and
 * its ORDER BY columns, binds its constants when the Focal Point configuration asks for bind
 * variables, and sets the rows as the query's result set. A query that fails gets an erroneous
 * result set; the others still run.
 */
public abstract class PWExecuter implements IExecuter
{
	/**
	 * @return the name of the connection pool the queries run on
	 */
	protected abstract String getPoolName();

	public void executeQueries(List<?> queries, ReqInfo request) throws FocalPointException
	{
		// Read once per call; when there is no Focal Point configuration, the flag is false.
		boolean useBindVariables = FocalPointConfig.getConfig() != null && FocalPointConfig.getConfig().isUseBindVariables();
		for (Iterator<?> iter = queries.iterator(); iter.hasNext();)
		{
			QueryInfo query = (QueryInfo) iter.next();
			try
			{
				// The statement is stored on the query first, because execute reads it back from
				// there.
				query.setstrDataSourceFinalString(buildStatement(query, useBindVariables));
				execute(query);
			}
			catch (Exception e)
			{
				// Any exception from building, connecting, binding or reading lands here. The
				// query gets a rowset with error code -1 instead of its rows, and the next query
				// still runs.
				query.setIsError(true);
				QueryResponseBuilder.generateErroneousQueryResponse(query);
				Logger.severe("9020622", new Object[] {getPoolName()}, new Object[] {e, PWExecutionUtils.prepareRequestSqlsLogArray(request)});
			}
		}
	}

	/**
	 * @return the SQL statement of the query; with bind variables, the values go to its single
	 *         queries
	 */
	String buildStatement(QueryInfo query, boolean useBindVariables)
	{
		StringBuffer sql = new StringBuffer();
		for (Iterator<SingleQueryInfo> iter = query.getAllSingleQueries(); iter.hasNext();)
		{
			// Single queries are joined by UNION; for example, two of them give "SELECT ... UNION
			// SELECT ...".
			if (sql.length() > 0)
			{
				sql.append(" UNION ");
			}
			sql.append(buildSingleStatement(iter.next(), useBindVariables));
		}
		// The ORDER BY follows the last single query and so sorts the whole union. Columns are
		// comma-separated and descending ones get " DESC", for example " ORDER BY A, B DESC".
		String separator = " ORDER BY ";
		for (Iterator<?> iter = query.getSingleQueryGroup().getOrderByItemsIterator(); iter.hasNext();)
		{
			OrderByColumnInfo column = (OrderByColumnInfo) iter.next();
			sql.append(separator).append(column.getPhyName()).append(column.isAscending() ? "" : " DESC");
			separator = ", ";
		}
		return sql.toString();
	}

	private String buildSingleStatement(SingleQueryInfo singleQuery, boolean useBindVariables)
	{
		StringBuffer sql = new StringBuffer("SELECT ");
		String separator = "";
		for (Iterator<?> iter = singleQuery.singleQueryIteratorFactory(SingleQueryInfo.SELECT); iter.hasNext();)
		{
			ColumnInfo column = (ColumnInfo) iter.next();
			// The logical name follows the physical name as its alias, so it becomes the column
			// label that buildResultSet later looks up.
			sql.append(separator).append(column.getPhyName()).append(" ").append(column.getLogName());
			separator = ", ";
		}
		// A separator is written only before an item, so an empty FROM or WHERE list adds nothing;
		// all WHERE conditions are joined by AND.
		separator = " FROM ";
		for (Iterator<?> iter = singleQuery.singleQueryIteratorFactory(SingleQueryInfo.FROM); iter.hasNext();)
		{
			sql.append(separator).append(iter.next());
			separator = ", ";
		}
		separator = " WHERE ";
		for (Iterator<?> iter = singleQuery.singleQueryIteratorFactory(SingleQueryInfo.WHERE); iter.hasNext();)
		{
			sql.append(separator).append(buildCondition(singleQuery, (ConditionInfo) iter.next(), useBindVariables));
			separator = " AND ";
		}
		return sql.toString();
	}

	private String buildCondition(SingleQueryInfo singleQuery, ConditionInfo condition, boolean useBindVariables)
	{
		String operation = condition.getOperation();
		String left = condition.getLeftOperand().getFullPhysicalName();
		// An operation without a right operand is written as "left operation" and skips the join
		// and bind handling below.
		if (!condition.requiresRightOperand())
		{
			return left + " " + operation;
		}
		OperandInfo rightOperand = condition.getRightOperand();
		String right = rightOperand.getFullPhysicalName();
		// A left outer join puts the (+) outer-join marker on the left operand and a right outer
		// join puts it on the right one. Other operations go through translateOperation.
		if (PWExecutionUtils.isLeftOuterJoinOperation(operation))
		{
			left = left + "(+)";
			operation = PWExecutionUtils.getOuterJoinCondition(operation);
		}
		else if (PWExecutionUtils.isRightOuterJoinOperation(operation))
		{
			right = right + "(+)";
			operation = PWExecutionUtils.getOuterJoinCondition(operation);
		}
		else
		{
			operation = PWExecutionUtils.translateOperation(operation);
		}
		// Only operands with a database type can be bound. The checks for "in" and "not in" match
		// exactly, case included. An IN list gets the placeholder list from
		// addListOfBindVariables; any other operation gets a single "?", and its value is recorded
		// on the single query in placeholder order.
		if (rightOperand.getDbType() != null && PWExecutionUtils.isBindVariableCase(rightOperand, right, useBindVariables))
		{
			if (operation.equals("in") || operation.equals("not in"))
			{
				right = PWExecutionUtils.addListOfBindVariables(singleQuery, rightOperand);
			}
			else
			{
				PWExecutionUtils.addBindVariable(singleQuery, rightOperand);
				right = "?";
			}
		}
		return left + " " + operation + " " + right;
	}

	private void execute(QueryInfo query) throws Exception
	{
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		// Both finally blocks run even when binding or execution throws: the statement is closed
		// first, then the connection is handed back to the pool.
		Connection connection = connectionManager.getConnection(getPoolName());
		try
		{
			PreparedStatement statement = connection.prepareStatement(query.getstrDataSourceFinalString());
			try
			{
				// JDBC parameters start at 1. The counter runs across all single queries in the
				// order buildStatement recorded them, so each "?" in the union gets its own value.
				int index = 1;
				for (Iterator<SingleQueryInfo> iter = query.getAllSingleQueries(); iter.hasNext();)
				{
					for (BindVariable variable : iter.next().getBindVariables())
					{
						bind(statement, index++, variable);
					}
				}
				query.setResultSet(buildResultSet(query, statement.executeQuery()));
			}
			finally
			{
				statement.close();
			}
		}
		finally
		{
			connectionManager.freeConnection(getPoolName(), connection);
		}
	}

	private static void bind(PreparedStatement statement, int index, BindVariable variable) throws Exception
	{
		String type = variable.getVarType();
		// TIMESTAMP values pass through Utils.adjustDateValue before Timestamp.valueOf. FLOAT and
		// DECIMAL values are trimmed and bound as BigDecimal, so a malformed number throws and
		// fails the query. Any other type is bound as a string.
		if (type.equals("TIMESTAMP"))
		{
			statement.setTimestamp(index, Timestamp.valueOf(Utils.adjustDateValue(variable.getVarValue())));
		}
		else if (type.equals("FLOAT") || type.equals("DECIMAL"))
		{
			statement.setBigDecimal(index, new java.math.BigDecimal(variable.getVarValue().trim()));
		}
		else
		{
			statement.setString(index, variable.getVarValue());
		}
	}

	/**
	 * @return the rowset of the rows: a row element (rownum from 1) a row, a child a column, named
	 *         by its label and typed by its java.sql.Types type
	 */
	private static Element buildResultSet(QueryInfo query, ResultSet resultSet) throws Exception
	{
		Element rowset = ResponseBuilder.createResponse(query.getDesc());
		ResultSetMetaData metaData = resultSet.getMetaData();
		SingleQueryInfo topQuery = query.getTopSingleQuery();
		// First pass over the metadata: each result column whose label matches a selected item of
		// the top single query has its JDBC type stored on that column.
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			ColumnInfo column = (topQuery == null) ? null : topQuery.getSelectedItems().get(metaData.getColumnLabel(i));
			if (column != null)
			{
				column.setDataType(metaData.getColumnType(i));
			}
		}
		int rowNum = 0;
		while (resultSet.next())
		{
			// rownum counts from 1. A SQL NULL becomes empty text, and the type attribute holds
			// the numeric java.sql.Types code.
			Element row = new Element("row").setAttribute("rownum", String.valueOf(++rowNum));
			for (int i = 1; i <= metaData.getColumnCount(); i++)
			{
				String value = resultSet.getString(i);
				row.addContent(new Element(metaData.getColumnLabel(i)).setText(value == null ? "" : value)
						.setAttribute("type", String.valueOf(metaData.getColumnType(i))));
			}
			rowset.addContent(row);
		}
		return rowset;
	}
}
