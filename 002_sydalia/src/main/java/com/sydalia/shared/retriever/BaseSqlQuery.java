/*
 * Runs one SQL query against a pooled JDBC connection and streams the outcome as XML rowset
 * elements to a shared output stream. Settings loaded by handleMetaData (fetch and skip limits,
 * timeout, count-only mode, hole filling) shape the SQL text built in setQueryText, the statement
 * limits applied in executeQuery, and the rows emitted by XMLCreateStream. executeBuildAndAddQuery
 * drives the run: it executes, writes either a row stream or an affected-rows reply, closes the
 * statement and may commit. Every failure there becomes an error rowset written by
 * XMLCreateErrorMessage. When an axis column and sum level are configured, gaps in the axis
 * sequence, integer or timestamp, are filled with synthetic rows marked filled="true".
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.Text;
import org.jdom.Verifier;
import org.jdom.output.XMLOutputter;

/**
 * Base for SQL queries; subclasses supply prepareSQLText, and callers must call setQueryText
 * before executeQuery because the statement field is created there.
 */
public abstract class BaseSqlQuery extends BaseQuery
{

	/**
	 * Passed to Statement.setFetchSize in executeQuery as the per-round-trip row hint.
	 */
	private static final int FETCH_SIZE = 55;
	private String m_queryText = "";
	private String m_queryName = "";
	private String m_queryFileName = "";
	/**
	 * Holds fetch, skip, timeout, count-only and hole-filling settings, overwritten by
	 * handleMetaData; a fetch count of -1 is treated as unlimited throughout this class.
	 */
	private MetaDataBuilder m_mdb = new MetaDataBuilder(-1, 0, 600, null);
	
	// This may be null if the query is a non SELECT statement
	private ResultSet m_queryResultSet = null;
	/**
	 * Supplied by the caller; used to create the statement and, when setCommitRequired was called,
	 * committed after a successful run.
	 */
	private Connection m_queryConnection = null;
	/**
	 * Created by setQueryText, closed by executeBuildAndAddQuery on both the success and the error
	 * path.
	 */
	private Statement m_stmt = null;
	private String m_connectionPoolName = null;

	// Keeps track if this resultSet returned a ResultSet or not.
	// If it was a ResultSet query, then this is TRUE.
	// If it was a non-resultSet query, then this is FALSE
	private boolean m_isAResultSetQuery = false;

	/**
	 * Once true, executeBuildAndAddQuery returns without executing again.
	 */
	private boolean m_replySent = false;

	/**
	 * Recomputed in XMLCreateStream: true only when both an axis column and a sum level are
	 * configured.
	 */
	private boolean m_fillHoles = false;
	/**
	 * True while an opening rowset tag has been written raw but not yet closed, so an error can be
	 * appended inside it instead of starting a second rowset.
	 */
	private boolean rowsetWritten = false;

	/**
	 * Set only by setCommitRequired; read after the statement is closed to decide on a commit.
	 */
	private boolean m_isCommitRequired = false;
	private String m_poolType = null;
	private String m_poolVersion = null;
	/**
	 * Only stored and returned by its accessors in this class.
	 */
	private String m_smartLinkColor = null;


	// constructor
	public BaseSqlQuery(Element queryRootElement, Connection queryConnection,
			String connectionPoolName, OutputStream os, String types, String poolType, String poolVersion)
	{
		// The file-name and name attributes read below appear only in error messages, so missing
		// attributes give null there rather than failing here.
		super(queryRootElement, os, types);
		m_queryConnection = queryConnection;
		m_connectionPoolName = connectionPoolName;
		// Recorded so logProperties output and error reports identify the pool.
		errorInformationProps.setProperty("connection Pool Name", connectionPoolName);
		m_poolType = poolType;
		m_poolVersion = poolVersion;
		m_queryFileName = queryRootElement.getAttributeValue("file-name");
		m_queryName = queryRootElement.getAttributeValue("name");
	}

	public String getConnectionPoolName()
	{
		return m_connectionPoolName;
	}

	// accessor
	public String getQueryText()
	{
		return m_queryText;
	}

	// mutator
	public void setQueryText(String queryText, List<Element> varsList) throws RetrieverException
	{
		// Count-only mode reads m_mdb, so handleMetaData must run first for it to apply. Example:
		// "SELECT A FROM T" becomes "SELECT COUNT(*) CNT FROM (SELECT A FROM T) COUNT_SUB_QUERY",
		// and the wrapping happens before pres substitution.
		if(getPerformCountQueriesOnly())
		{
			queryText = new StringBuffer().append("SELECT COUNT(*) CNT FROM (").append(queryText).append(") COUNT_SUB_QUERY").toString();
		}

		logger.finer(new StringBuffer().append("The query text before pres: ")
				.append(queryText).append(" id: ")
				.append(queryId).toString());
		try
		{
			// Substitution depends on the pool type and version given to the constructor; any
			// parser failure is rethrown as a RetrieverException carrying the original message and
			// cause.
			SyntaxParser parser = new SyntaxParser();
			// Substitute the pres commands for the pool type and version (may throw)
			m_queryText = parser.substitutePresCommands(queryText, m_poolType, m_poolVersion);
		}
		catch(Exception e)
		{
			throw new RetrieverException(e.getMessage(), e);
		}
		// Stored before the statement is created so a later failure report shows the exact SQL
		// that was prepared.
		errorInformationProps.setProperty("prepared SQL", m_queryText);
		logger.fine(new StringBuffer().append("The query text to prepare: ")
				.append(m_queryText).append(" id: ")
				.append(queryId).toString());

		// Create the jdbc statement
		try
		{
			// A non-empty variable list gives a PreparedStatement built from the text now;
			// otherwise a plain Statement is created and the text is passed only at execute time.
			// executeQuery depends on this distinction, and this method binds no parameter values
			// itself.
			if (varsList != null && !varsList.isEmpty())
				m_stmt = m_queryConnection.prepareStatement(m_queryText);
			else
				m_stmt = m_queryConnection.createStatement();
		}
		catch (SQLException sqlE)
		{
			logger.info(getQueryText(),sqlE);
			throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050093", queryId, m_queryText, m_queryName, m_queryFileName), sqlE);
		}
	}

	// accessor (wrapper)
	public Connection getQueryConnection()
	{
		return m_queryConnection;
	}

	// accessor
	public int getQueryFetchRows()
	{
		// Returns -1 when no settings holder is present, the same value used elsewhere for
		// unlimited fetch.
		return (m_mdb == null)?-1:m_mdb.getFetchRows();
	}

	// accessor
	public boolean getPerformCountQueriesOnly()
	{
		return (m_mdb == null)? false : m_mdb.getPerformCountQueries();
	}

	// mutator
	public void setQueryFetchRows(int queryFetchRows)
	{
		m_mdb.setFetchRows(queryFetchRows);
	}

	// accessor
	public int getQuerySkipRows()
	{
		return (m_mdb == null)?-1:m_mdb.getSkipRows();
	}

	// mutator
	public void setQuerySkipRows(int querySkipRows)
	{
		m_mdb.setSkipRows(querySkipRows);
	}

	// accessor
	public int getQueryTimeout()
	{
		return (m_mdb == null)?-1:m_mdb.getTimeout();
	}

	// mutator
	public void setQueryTimeout(int queryTimeout)
	{
		m_mdb.setTimeout(queryTimeout);
	}

	// mutator
	public void setQueryResultSet(ResultSet queryResultSet)
	{
		m_queryResultSet = queryResultSet;
	}

	// accesor
	public ResultSet getQueryResultSet()
	{
		return m_queryResultSet;
	}

	protected Statement getStatement()
	{
		return m_stmt;
	}

	// accesor
	protected boolean getWasReplySent()
	{
		return m_replySent;
	}

	// mutator
	protected void setWasReplySent(boolean replySent)
	{
		m_replySent = replySent;
	}

	/**
	 * Replaces the settings used by setQueryText, executeQuery and XMLCreateStream, so it must run
	 * before them for its values to matter.
	 */
	public void handleMetaData(Element metaDataElement)
	throws RetrieverXMLException
	{
		m_mdb.fromElement(metaDataElement);
	}

	/**
	 * Requires setQueryText to have created m_stmt; on success the result set, or null for an
	 * update, is stored for XMLCreateStream.
	 */
	public void executeQuery()
	throws RetrieverJDBCException
	{
		try
		{
			// The max-rows value reserves room for skipped rows plus one extra. Example: fetch 10
			// and skip 5 give 16; fetch -1 gives 0, which JDBC treats as no limit. The extra row
			// lets XMLCreateStream probe for more rows when the fetch count is 0.
			m_stmt.setFetchSize(FETCH_SIZE);
			m_stmt.setMaxRows((m_mdb.getFetchRows() == -1) ? 0 : m_mdb.getFetchRows() + m_mdb.getSkipRows() + 1);
			
			//avoid invalid query timeout
			if(m_mdb.getTimeout()>-1 && m_mdb.getTimeout()<Integer.MAX_VALUE/1000)
			{
				// Negative timeouts and values of Integer.MAX_VALUE/1000 (2147483) or more are not
				// applied, so the statement keeps its default timeout.
				m_stmt.setQueryTimeout(m_mdb.getTimeout());
			}
		}
		catch (SQLException sqle)
		{
			throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050094", queryId, getQueryText(), m_queryName, m_queryFileName), sqle);
		}
		try
		{
			// check if the m_stmt is a PreparedStatement - if it is, no need to pass
			// the m_queryText as a parameter or we get a SQLException
			if (m_stmt instanceof PreparedStatement)
				m_isAResultSetQuery = (((PreparedStatement)m_stmt).execute());
			else
				m_isAResultSetQuery = (m_stmt.execute(m_queryText));

			// Stored even for non-SELECT statements, where JDBC returns null; m_isAResultSetQuery,
			// not this value, decides which reply is built.
			this.setQueryResultSet(m_stmt.getResultSet());
			logger.finer(new StringBuffer().append("Query executed successfully id: ").append(queryId).append(". Query text: ").append(m_queryText).toString());
		}
		catch (SQLException sqle)
		{
			throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050095", queryId, getQueryText(), m_queryName, m_queryFileName), sqle);
		}
	}

	// Executes the query and writes the reply: the rowset stream for a
	// resultset query, or the affected rows for a non-resultset query.
	// Then closes the statement and commits if required.
	// On failure an error message is written and, if stopOnError is set,
	// the RetrieverException is rethrown.
	public void executeBuildAndAddQuery(boolean stopOnError,
			boolean returnResultSet)
	throws RetrieverException
	{
		try
		{
			// The boolean result of isAlive is not used; only the call itself happens for
			// timestamped connections.
			if(m_queryConnection instanceof ConnectionTimestamp){
				((ConnectionTimestamp)m_queryConnection).isAlive();
			}
			// Guards against a second execution once a non-resultset reply has been written.
			if (this.getWasReplySent())
				return;

			this.executeQuery();

			// In this mode no XML is written, the statement stays open and no commit happens, so
			// the caller reads the rows through getQueryResultSet.
			if (returnResultSet)
				return;
			// build the stream
			if (m_isAResultSetQuery)
			{
				this.XMLCreateStream();
			}
			else
			{
				this.XMLCreateNonResultSet();
				this.setWasReplySent(true);
			}
			// close the statement
			m_stmt.close();

			// Commit happens only after the reply was written and the statement closed; any
			// failure before this point skips it.
			if (m_isCommitRequired)
				this.m_queryConnection.commit();

		}
		catch (RetrieverException re)
		{
			// Each catch branch closes the statement, logs a close failure at CONFIG level without
			// rethrowing it, writes an error rowset with code 8200 and rethrows only if
			// stopOnError is set. XMLCreateErrorMessage itself throws when there is no output
			// stream, so the exception escapes in that case even with stopOnError false.
			try
			{
				if (m_stmt != null)
					m_stmt.close();
			}
			catch (SQLException sqlE)
			{
				logger.log(Level.CONFIG,"2050099",null,null,sqlE);
			}
			StringWriter sw = new StringWriter();
			PrintWriter print = new PrintWriter(sw);
			// The message stack trace text becomes the description element of the error rowset.
			re.printMessageStackTrace(print);
			String exceptionMsg = sw.toString();

			this.XMLCreateErrorMessage(
					8200,
					exceptionMsg, re);
			if (stopOnError)
				throw re;
		}
		catch (SQLException sqlE)
		{
			try
			{
				if (m_stmt != null)
					m_stmt.close();
			}
			catch (SQLException e)
			{
				logger.log(Level.CONFIG,"2050099",null,null,e);
			}
			// The SQLException becomes the cause, so XMLCreateErrorMessage can look up a
			// pool-specific return code and add the external code and description.
			RetrieverException re = new RetrieverException(logger.getMSGTranslation("2050099",null,null), sqlE);
			this.XMLCreateErrorMessage(
					8200,
					sqlE.toString(), re);
			if (stopOnError)
				throw re;
		}
		catch (Throwable th)
		{
			try
			{
				if (m_stmt != null)
					m_stmt.close();
			}
			catch (SQLException sqlE)
			{
				logger.log(Level.CONFIG,"2050099",null,null,sqlE);
			}
			// Catches anything else, including runtime errors from the XML building, so the client
			// always gets some error rowset when a stream exists.
			RetrieverException re = new RetrieverException(logger.getMSGTranslation("2050100",null,null), th);
			this.XMLCreateErrorMessage(
					8200,
					th.toString(), re);
			if (stopOnError)
				throw re;
		}
		logger.fine(new StringBuffer().append("Finished handling the query id: ").append(queryId).toString());
	}
	
	/**
	 * Names the thread "Retriever-<pool>-<queryId>" and runs with stopOnError false, so errors
	 * normally go to the stream. The catch here only fires when the error reply itself cannot be
	 * written.
	 */
	public void run()
	{
		try
		{
			Thread.currentThread().setName(new StringBuffer().append("Retriever-").append(m_connectionPoolName).append("-").append(queryId).toString());
			this.executeBuildAndAddQuery(false, false);
		}
		catch (RetrieverException re)
		{
			logger.log(Level.CONFIG,"2050101",null,null,re);
			this.logProperties(Level.CONFIG,true);
		}
	}

	public void XMLCreateNonResultSet()
	throws RetrieverException
	{
		// Locking the shared stream keeps the whole rowset contiguous when several queries write
		// to the same output.
		synchronized(m_os)
		{
			// This writer type is the package's own wrapper providing writeOutputElement, not the
			// java.io class.
			OutputStreamWriter osWriter = new OutputStreamWriter(m_os);
			Element rowset = null; //get the instance of rowset;
			String requestID = null; // queryId
			try
			{
				requestID = queryId;
				rowset = new Element("rowset");
				rowset.setAttribute(new Attribute("id",requestID));

				Element error = new Element("error");
				Element code = new Element("code").setText("0");
				error.addContent(code);

				// the rowset-info element
				Element rowsetInfo = new Element("rowset-info");
				// The update count is read from the statement, so this must run before
				// executeBuildAndAddQuery closes it; the element order here puts error before
				// rowset-info, the reverse of XMLCreateStream.
				Element affected = new Element("affected-rows").setText(Integer.toString(this.m_stmt.getUpdateCount()));
				rowsetInfo.addContent(affected);

				rowset.addContent(error);
				rowset.addContent(rowsetInfo);
				//write the xml
				osWriter.writeOutputElement(rowset);
				// the rowset is already closed, so a later error is written as its own rowset
				rowsetWritten = false;
			}
			catch (Exception e)
			{
				throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050096", queryId, getQueryText(), m_queryName, m_queryFileName), e);
			}
			logger.finer(new StringBuffer().append("Finished building Good XML response (without resultset) id: ").append(queryId).toString());
		}
	}

	// Writes an error element for this query into the output stream.
	// If no output stream is available, the exception is thrown instead.
	public void XMLCreateErrorMessage(int returnCode, String errorMessage,
			RetrieverException re)
	throws RetrieverException
	{
		// With no stream the given exception is thrown instead; a null re in that case would make
		// the throw itself fail.
		if (m_os != null)
		{
			synchronized(m_os)
			{
				// Logs the collected error information properties before anything is written.
				logProperties(Level.FINE, true);
				OutputStreamWriter osWriter = null;
				osWriter = new OutputStreamWriter(m_os);
				
				Throwable cause = null;
				if (re !=null)
				{
					// Only a SQLException cause changes the return code; lookup failures are
					// swallowed and keep the code passed in, such as 8200.
					cause = re.getCause();
					//if there is SQL exception
					if (cause instanceof SQLException)
					{
						try
						{
							ErrorCodesHolder ech = ErrorCodesHolder.getInstance();
							returnCode = ech.returnCodeForSqlError(0,getConnectionPoolName(), null, ((SQLException)cause).getErrorCode());
						}
						catch (Exception e)
						{
						} // do nothing
					}
				}		
				// Builds rowset id=queryId, containing an error element with code, an optional
				// description and, when re is given, a parameters element holding one parameter
				// named "message".
				Element rowset = null; //	get the instance of rowset;
				String requestID = null; // queryId

				requestID = queryId;
				rowset = new Element("rowset");
				rowset.setAttribute(new Attribute("id",requestID));

				String strReturnCode = new Integer(returnCode).toString();
				Element code = new Element("code").setText(strReturnCode);

				Element error = new Element("error");
				//add the error
				rowset.addContent(error);
				error.addContent(code);

				if (null != errorMessage)
				{
					Element errorElement = new Element("description").setText(errorMessage);
					error.addContent(errorElement);
				}
				//add <parameters>
				//add <parameter>
				if ((re != null) && (cause != null))
				{
					//build SQL exception error section
					Element params = new Element("parameters");
					Element param = new Element("parameter");
					param.setAttribute("name", "message");

					//see if we are on SQL exception, we need to build here specific data in xml
					if (cause instanceof SQLException)
					{
						// For a SQLException cause the vendor error code and message go into
						// external-code and external-description, and the parameter value joins
						// them. Example: code 1017 with message "x" gives "1017 : x".
						String SQLCode = Integer.toString(((SQLException)cause).getErrorCode());
						String SQLMsg = ((SQLException)cause).getMessage();

						error.addContent(new Element("external-code").setText(SQLCode));
						error.addContent(new Element("external-description").setText(SQLMsg));
						param.setAttribute("value", new StringBuffer().append(SQLCode).append(" : ").append(SQLMsg).toString());
					}
					else
					{
						// Without a SQL cause the exception's own message is used, and a null
						// message becomes an empty value attribute.
						String msg = re.getMessage(); // message can be NULL !!!
						if(msg!=null) param.setAttribute("value", re.getMessage());
						else param.setAttribute("value", "");
					}
					//add parameter to parameters
					params.addContent(param);
					//add parameters to error
					error.addContent(params);
				}
				else if(re != null)
				{
					//build Retriever exception error section
					Element params = new Element("parameters");
					// Same parameter shape as the cause branch, used when re has no cause at all.
					Element param = new Element("parameter");
					param.setAttribute("name", "message");

					String msg = re.getMessage(); // message can be NULL !!!
					if(msg!=null) param.setAttribute("value", re.getMessage());
					else param.setAttribute("value", "");

					//add parameter to parameters
					params.addContent(param);
					//add parameters to error
					error.addContent(params);
				}
				//write a rowset into stream
				if (rowsetWritten)
				{
					// A stream rowset was opened but not closed, so only the error element and the
					// closing tag are written to finish that rowset; otherwise a complete
					// standalone rowset is written.
					osWriter.writeOutputElement(error);
					osWriter.writeOutput("</rowset>");
				}
				else
				{
					osWriter.writeOutputElement(rowset);
				}
			}
		}
		else
		{
			// can't send an error message, should throw an exception
			throw re;
		}
	}

	// creates the RowSet and RowSetInfo based on m_queryResultSet
	// For every result row create a row element and for every 
	// column create column element inside row.
	// Any failure turns into RetrieverJDBCException
	public void XMLCreateStream()
	throws RetrieverException
	{
		// Writes the rowset incrementally: opening tag, one element per row, then rowset-info, a
		// zero error code and the closing tag. The rowsetWritten flag tracks the open tag for
		// XMLCreateErrorMessage.
		OutputStream os = this.getOutputStream();
		synchronized(os)
		{
			OutputStreamWriter osWriter = new OutputStreamWriter(os);
			String requestID = null; // queryId
			int rowCount;
			try
			{
				requestID = queryId;
				osWriter.writeOutput(new StringBuffer().append("<rowset id=\"").append(requestID).append("\">").toString());
				rowsetWritten = true;

				Element currRow = null;
				Element prevRow = null;
				Element copyRow;
				ResultSet rs = this.m_queryResultSet;
				if (null == rs)
				{
					throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050102", queryId, getQueryText(), m_queryName, m_queryFileName));
				}
				ResultSetMetaData resultSetMeteData = rs.getMetaData();
				int numCols = resultSetMeteData.getColumnCount();

				// skip rows
				rowCount = 0;
				// Advances past up to getSkipRows rows and stops early if the result set runs out;
				// rowCount is reused below, so it is reset to 0 afterwards.
				while (rowCount < m_mdb.getSkipRows() && rs.next())
				{
					rowCount++;
				}
				// For date axes the configured start is rounded down to the sum level boundary;
				// integer starts pass through unchanged. A null result makes the first row's axis
				// value the start.
				String fromValue = roundTimeToSumLevel(m_mdb.getFromValue());
				String toValue = m_mdb.getToValue();

				String columnName;

				int axisColumnPos = -1;
				m_fillHoles = (m_mdb.getAxisColumn() != null) && (m_mdb.getSumLevel() != null);

				boolean hasMoreRows;
				String currValue = null;

				if (m_fillHoles)
				{
					// findColumn failing here means the configured axis column is not in the
					// result, reported as a RetrieverJDBCException.
					try
					{
						//get the position of the axis column
						axisColumnPos = rs.findColumn(m_mdb.getAxisColumn());
					}
					catch (SQLException sqlE)
					{
						throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050103", queryId, getQueryText(), m_queryName, m_queryFileName),sqlE);
					}
				}

				// keep empty row for filling purposes only
				Element emptyRow = new Element("row");
				// stamp the row as filled [it was never returned from the server and actually doesn't exist]
				emptyRow.setAttribute(new Attribute("rownum",m_mdb.getFillValue()));
				// The template row holds each column's configured fill value; it becomes the
				// source of synthetic rows when no fill mode selects another row.
				emptyRow.setAttribute(new Attribute("filled","true"));
				for (int colNum = 1; colNum <= numCols; colNum++)
				{
					columnName =  resultSetMeteData.getColumnLabel(colNum);
					Element column = new Element(columnName).setText(m_mdb.getFillValue(columnName));
					if (returnTypes)
						column.setAttribute("type", String.valueOf(resultSetMeteData.getColumnType(colNum)));
					emptyRow.addContent(column);
				}
				copyRow = emptyRow;

				rowCount = 0;
				hasMoreRows = true;
				// With fetch count 0 the loop below never runs, so one next() call decides
				// more-rows; the extra max row from executeQuery makes that call able to find a
				// row.
				if ((m_mdb.getFetchRows() != -1) && (rowCount >= m_mdb.getFetchRows()))
				{
					// the fetch limit is already reached; only check whether more rows exist
					hasMoreRows = rs.next();
				}
				while ((m_mdb.getFetchRows() == -1 || rowCount < m_mdb.getFetchRows())
						&& (hasMoreRows == true))
				{
					// rowCount counts written rows, real and filled, so a fetch limit of N caps
					// the combined output at N.
					if (rs.next())
					{
						//all the row info goes here
						currRow = getNextRowElement(rs, resultSetMeteData, numCols);


						if (m_fillHoles)
						{
							// get current (horizontal axis value)
							currValue = rs.getString(axisColumnPos);

							// The first row's value becomes the start only when no start was
							// configured.
							if ((rowCount == 0) && (fromValue == null))
							{
								// => get the first and only value
								fromValue = rs.getString(axisColumnPos);
							}

							// Fill-before copies the previous row, or the current one for the
							// first row; fill-after copies the current row; fill-average blends
							// both via createAvgRow. Any other mode keeps the previous template.
							if (m_mdb.isFillBefore())
							{
								copyRow = (prevRow != null) ? prevRow : currRow;
							}
							else if (m_mdb.isFillAfter())
							{
								copyRow = currRow;
							}
							else if (m_mdb.isFillAvg())
							{
								copyRow = createAvgRow(axisColumnPos, numCols, resultSetMeteData, prevRow, currRow);
							}
							// create a new element "row" as copy of copyRow with the fill values
							copyRow = createCopyRow(copyRow);

							// Rows whose axis value lies before the start are not written but
							// still become the previous row, so fill-before and fill-average can
							// use them.
							if (this.isValueBefore(currValue, fromValue))
							{
								prevRow = copyRow;
								continue;
							}
							else if ((toValue != null) && this.isValueBefore(toValue, currValue))
							{
								//break the chain here if extreme is specified and is less
								//than current value
								break;
							}
							else
							{
								// Writes filled rows for each step from fromValue up to, but not
								// including, currValue. Example with integer step 10: after row 0
								// fromValue is 10; a row at 30 first produces filled rows 10 and
								// 20 as rownums 1 and 2, and is then written as rownum 3.
								if (m_mdb.isFillingDates())
								{
									Timestamp currTime = Timestamp.valueOf(currValue);
									Timestamp fromTime = Timestamp.valueOf(fromValue);
									Timestamp toTime = (toValue != null) ? Timestamp.valueOf(toValue) : null;

									rowCount = fillMissingTimeValues(currTime, fromTime, toTime, copyRow,
											rowCount, resultSetMeteData.getColumnLabel(axisColumnPos), osWriter, false);
								}
								else
								{
									Integer currNum = new Integer(currValue);
									Integer fromNum = new Integer(fromValue);
									Integer toNum = (toValue != null) ? new Integer(toValue) : null;

									rowCount = fillMissingIntegerValues(currNum, fromNum, toNum, copyRow,
											rowCount, resultSetMeteData.getColumnLabel(axisColumnPos), osWriter, false);
								}
							}
						}

						//now check for fromValue and toValue
						boolean rowAdded;
						// The real row is dropped if filling already hit the fetch limit, or if
						// its axis value lies past toValue; either way fromValue is left
						// unchanged.
						if (m_fillHoles && (((m_mdb.getFetchRows() != -1) && (rowCount >= m_mdb.getFetchRows())) 
								|| ((toValue != null) && !isValueBefore(currValue, toValue) && !isValueEquals(currValue, toValue))))
						{
							// if field_holes is true, then there is a possibility there are more than m_mdb.getFetchRows()
							// rows pending that need to be filled. Therefore not incrementing the rowCount beyond limits
							rowAdded = false;
						}
						else
						{
							// place the row
							addNewRow(osWriter, currRow, rowCount++, false);
							// Tracked for fill-before and averaging, and fromValue moves to this
							// row's axis value.
							prevRow = currRow;
							fromValue = currValue;
							rowAdded = true;
						}

						if (m_fillHoles && rowAdded)
						{
							// Moves the expected next axis value one step past the row just
							// written. Example: integer step 10 turns "30" into "40"; date axes
							// step by the sum level through advanceTime.
							if (m_mdb.isFillingDates())
								fromValue = advanceTime(Timestamp.valueOf(fromValue)).toString();
							else
							{
								fromValue = String.valueOf(Integer.parseInt(fromValue) + (Integer.parseInt(m_mdb.getSumLevel())));
							}
						}
					}
					else
					{
						hasMoreRows = false;
					}
				}

				// fill the remaining holes up to toValue
				if (m_fillHoles && (rowCount > 0) && (toValue != null))
				{
					// After the last row, steps from fromValue through toValue inclusive are
					// filled. Example continuing the step of 10: fromValue 40 and toValue 60 add
					// filled rows 40, 50 and 60.
					if (m_mdb.isFillBefore())
					{
						copyRow = createCopyRow((currRow != null) ? currRow : emptyRow);
					}
					// Fill-before uses the last real row as the template, or the empty template
					// when there was none.
					rowCount = m_mdb.isFillingDates() ? 							
							fillMissingTimeValues(Timestamp.valueOf(toValue), Timestamp.valueOf(fromValue), Timestamp.valueOf(toValue), copyRow,
									rowCount, resultSetMeteData.getColumnLabel(axisColumnPos), osWriter, true) :
										fillMissingIntegerValues(new Integer(toValue), new Integer(fromValue), new Integer(toValue), copyRow,
												rowCount, resultSetMeteData.getColumnLabel(axisColumnPos), osWriter, true);
				}


				// the rowset-info element
				Element rowsetInfo = new Element("rowset-info");
				// affected-rows counts written rows including filled ones. more-rows stays true
				// whenever the loop ended on the fetch limit or on toValue, even if the result set
				// had no further rows.
				Element element = new Element("affected-rows").setText(Integer.toString(rowCount));
				rowsetInfo.addContent(element);
				element = new Element("more-rows").setText(hasMoreRows?"true":"false");
				rowsetInfo.addContent(element);
				//write a rowsetInfo into stream
				osWriter.writeOutputElement(rowsetInfo);

				Element error = new Element("error");
				Element code = new Element("code").setText("0");
				error.addContent(code);
				osWriter.writeOutputElement(error);

				osWriter.writeOutput("</rowset>");
				rowsetWritten = false;

			}
			catch (Exception e)
			{
				throw new RetrieverJDBCException(RetrieverJDBCException.toMessage("2050104", queryId, getQueryText(), m_queryName, m_queryFileName), e);
			}
			logger.finer(new StringBuffer().append("Finished building Good Stream response id: ").append(queryId).toString());
		}

	}

	/**
	 * Clones the source and overwrites each column named in the configured fill values; the key
	 * __DEFAULT__ is skipped, and every other key must name a child element of the row.
	 */
	private Element createCopyRow(Element srcRow)
	{
		Element row = (Element)srcRow.clone();
		HashMap<String, String> ht = m_mdb.getFillValues();
		for (String columnName : ht.keySet())
		{
			if (!columnName.equals("__DEFAULT__"))
				row.getChild(columnName).setText(ht.get(columnName));
		}
		return row;
	}

	/**
	 * If either row is null the other is returned unchanged, possibly null. Otherwise non-axis
	 * columns use their configured fill value or the float mean of both rows. Example: "3" and "5"
	 * give "4.0", and "3" and "4" give "3.5".
	 */
	private Element createAvgRow(int axisColumnPos, int numCols, ResultSetMetaData resultSetMeteData, Element row1, Element row2)
	throws SQLException
	{
		if (row1 == null)
		{
			if (row2 == null)
				return null;

			return row2;
		}
		else if (row2 == null)
			return row1;

		HashMap<String, String> ht = m_mdb.getFillValues();
		Element avgRow = new Element("row");
		String colLabel;
		Element column = null;
		Float value1;
		Float value2;

		// stamp the row as filled [it was never returned from the server and actually doesn't exist]
		avgRow.setAttribute(new Attribute("rownum",m_mdb.getFillValue()));
		avgRow.setAttribute(new Attribute("filled","true"));
		for (int colNum = 1; colNum <= numCols; colNum++)
		{
			colLabel = resultSetMeteData.getColumnLabel(colNum);
			if (colNum == axisColumnPos)
			{
				// The axis column gets a fill value here; the fill loop later replaces its text
				// with the step value.
				column = new Element(colLabel).setText(m_mdb.getFillValue(colLabel));
			}
			else
			{
				//search for specific fill value, otherwise take the average
				if (ht.get(colLabel) == null)
				{
					// Reads the first content node of each column as text; the average therefore
					// assumes non-empty numeric text in both rows.
					value1 = new Float(((Text)row1.getChild(colLabel).getContent().get(0)).getText());
					value2 = new Float(((Text)row2.getChild(colLabel).getContent().get(0)).getText());
					column = new Element(colLabel).setText(String.valueOf((value1.floatValue() + value2.floatValue()) / 2));
				}
				else
				{
					column = new Element(colLabel).setText(ht.get(colLabel));
				}
			}

			if (returnTypes)
				column.setAttribute("type", String.valueOf(resultSetMeteData.getColumnType(colNum)));

			avgRow.addContent(column);
		}
		return avgRow;
	}

	/**
	 * Compares as timestamps when the axis holds dates, otherwise as ints, so both strings must
	 * parse in the configured form.
	 */
	private boolean isValueBefore(String currValue, String toValue)
	{
		return (m_mdb.isFillingDates()) ? 
				(Timestamp.valueOf(currValue)).before(Timestamp.valueOf(toValue)) :
					(Integer.parseInt(currValue) < Integer.parseInt(toValue));
	}

	private boolean isValueEquals(String currValue, String toValue)
	{
		return (m_mdb.isFillingDates()) ? 
				(Timestamp.valueOf(currValue).equals(Timestamp.valueOf(toValue))) :
					(Integer.parseInt(currValue) == Integer.parseInt(toValue));
	}

	/**
	 * Sets or replaces the rownum and filled attributes before writing, so a reused element shows
	 * only its latest stamp.
	 */
	private void addNewRow(OutputStreamWriter osWriter, Element rowHeader, int rowCount, boolean filledRow)
	throws RetrieverException
	{
		String currentRow = new Integer(rowCount).toString();
		rowHeader.setAttribute(new Attribute("rownum", currentRow));
		rowHeader.setAttribute(new Attribute("filled", filledRow?"true":"false"));
		osWriter.writeOutputElement(rowHeader);
	}

	/**
	 * Reads each column with getString. Null values become empty text, so null and empty strings
	 * look alike in the XML.
	 */
	private Element getNextRowElement(ResultSet rs, ResultSetMetaData resultSetMeteData, int numCols)
	throws SQLException, UnsupportedEncodingException
	{
		String columnValue = null;
		Element rowHeader = new Element("row");
		//loop on columns adding them to current row
		for (int colNum = 1; colNum <= numCols; colNum++)
		{
			try
			{
				//get column nformation
				columnValue = rs.getString(colNum);
			}
			catch (Throwable th)
			{
				logger.warning("-1",new StringBuffer().append("Error occured while trying to get the column: ").append(resultSetMeteData.getColumnLabel(colNum)).toString(),null,th);
				logger.info("-1",new StringBuffer().append("The row: ").append(new XMLOutputter().outputString(rowHeader)).toString(),null);

				// Only an error whose message contains "failUTF8Conv" past its first character is
				// recovered by decoding the raw bytes as UTF-8; every other error is rethrown as a
				// new SQLException with the same message.
				if (th.getMessage().indexOf("failUTF8Conv") > 0)
				{
					// decode the raw bytes returned from rs.getBytes as UTF-8
					columnValue = new String(rs.getBytes(colNum),"UTF-8");
					handleUTF8Failure(rs.getBytes(colNum), columnValue, colNum);
					//it's not realy an error so, we can proceed to next column
				}
				else
				{
					throw new SQLException(th.getMessage());
				}
			}
			//new column
			Element column = new Element(resultSetMeteData.getColumnLabel(colNum));
			try
			{
				if (null != columnValue)
					column.setText(columnValue);
				else
					column.setText("");
			}
				// catch Illegal character data exception
			catch (IllegalDataException exp)
			{
				// 1. try replacing UTF-8 characters only
				EnhancedString columnValueStr = new EnhancedString(columnValue);
				// Recovery has three stages: replace illegal UTF-8 characters, then wrap as CDATA,
				// then replace each character the CDATA check rejects with '?'. Every stage logs a
				// warning.
				columnValueStr.replaceUtf8IllegalChars();
				String replacedString = columnValueStr.toString();

				if (Verifier.checkCharacterData(replacedString) != null)
				{
					// 2. try setting the value wrapped as CDATA
					try
					{
						column.setText(new CDATA(columnValue).toString());
					}
						// 3. if that doesn't work, replace every char illegal in CDATA with '?'
					catch (IllegalDataException illexp)
					{
						columnValue = replaceIllegalCDATAChars(columnValue, '?');
						column.setText(new CDATA(columnValue).toString());
					}
				}
				else
				{
					column.setText(replacedString);
				}

				logger.log(Level.WARNING,"-1", new StringBuffer().append("Encountered illegal utf-8 value. The value will be replaced by '?'. In query (")
				.append(m_queryName)
				.append(" : ")
				.append(m_queryFileName)
				.append(") ").toString(),null, exp);
			}

			if (returnTypes)
				column.setAttribute("type", String.valueOf(resultSetMeteData.getColumnType(colNum)));

			rowHeader.addContent(column);
		}
		return rowHeader;
	}

	//finds illegal XML 1.0 chars inside bad CDATA sections and allows replacing them with a given replace char
	private String replaceIllegalCDATAChars(String text, char replaceChar)
	{
		if (text == null)   return null;
		char[] temp = text.toCharArray();

		for(int charIndex = 0; charIndex<temp.length ; charIndex++)
		{
			char c = temp[charIndex];
			if(Verifier.checkCDATASection(String.valueOf(c)) != null)
			{
				temp[charIndex] = replaceChar;
			}
		}
		return String.valueOf(temp);
	}

	/**
	 * Fills nothing when currTime is past a non-null toTime. Otherwise it writes one filled row
	 * per step while fromTime is before currTime, or equal when addEqualRow is set, stopping at
	 * the fetch limit. The advanced fromTime stays local, and the new row count is returned.
	 */
	private int fillMissingTimeValues(Timestamp currTime, Timestamp fromTime, Timestamp toTime, Element copyRow, int rowCount, String axisColumn, OutputStreamWriter osWriter, boolean addEqualRow)
	throws RetrieverException
	{
		Element tmpHeader = null;
		if  ((toTime == null) || (currTime.before(toTime)) || (currTime.equals(toTime)))
		{            	  	
			while ((fromTime.before(currTime) || (addEqualRow && fromTime.equals(currTime))) &&
					((m_mdb.getFetchRows() == -1) || (rowCount < m_mdb.getFetchRows())))
			{
				tmpHeader = createCopyRow(copyRow);
				tmpHeader.getChild(axisColumn).setText(fromTime.toString());
				fromTime = advanceTime(fromTime);
				addNewRow(osWriter, tmpHeader, rowCount++, true);
			}
		}
		return rowCount;
	}

	/**
	 * Integer counterpart of fillMissingTimeValues: the step is the sum level parsed as an int,
	 * and the limit checks match.
	 */
	private int fillMissingIntegerValues(Integer currNum, Integer fromNum, Integer toNum, Element copyRow, int rowCount, String axisColumn, OutputStreamWriter osWriter, boolean addEqualRow)
	throws RetrieverException
	{
		Element tmpHeader = null;
		if  ((toNum == null) || (currNum.intValue() <= toNum.intValue()))
		{            	  	
			while (((fromNum.intValue() < currNum.intValue()) || (addEqualRow && (fromNum.intValue() == currNum.intValue()))) && 
					((m_mdb.getFetchRows() == -1) || (rowCount < m_mdb.getFetchRows())))
			{
				tmpHeader = createCopyRow(copyRow);
				tmpHeader.getChild(axisColumn).setText(fromNum.toString());
				fromNum = new Integer(fromNum.intValue() + Integer.parseInt(m_mdb.getSumLevel()));
				addNewRow(osWriter, tmpHeader, rowCount++, true);
			}
		}

		return rowCount;
	}

	/**
	 * Integer axes return the input unchanged; date axes return null when the sum level or input
	 * is null. The input must follow the "yyyy-mm-dd hh:mm:ss" layout read below.
	 */
	private String roundTimeToSumLevel(String timeStr) {
		String sumLevel = m_mdb.getSumLevel();
		if (! m_mdb.isFillingDates())
			return timeStr;

		if ((sumLevel == null) || (timeStr == null)) return null;

		Calendar c1 = Calendar.getInstance();

		// timestamp format is the following "yyyy-mm-dd hh:mm:ss"
		int mon = Integer.parseInt(timeStr.substring(5,7));
		// Each field is cut from fixed positions, so a shorter string throws
		// StringIndexOutOfBoundsException.
		int year = Integer.parseInt(timeStr.substring(0,4));
		int day = Integer.parseInt(timeStr.substring(8,10));
		int hour = Integer.parseInt(timeStr.substring(11,13));
		int minutes =Integer.parseInt(timeStr.substring(14,16));
		int seconds = Integer.parseInt(timeStr.substring(17,19));

		if (sumLevel.equalsIgnoreCase("S"))
		{
			// Example for S: 47 seconds become 30.
			seconds = seconds - (seconds%30);
		}
		else if (sumLevel.equalsIgnoreCase("U"))
		{
			seconds = 0;
		}
		else if (sumLevel.equalsIgnoreCase("V"))
		{
			// zero or half minute
			int totalSeconds = seconds + (60*minutes);
			// V buckets the seconds within the hour into 90-second slots; an hour is exactly 40
			// slots, so the buckets align at every hour. Example: 7:50 gives 470 seconds, slot 5,
			// which is odd, so the result is 7:30.
			if( (totalSeconds/90)%2 == 0 )
			{
				seconds = 0;
			}
			else
			{
				seconds = 30;
			}

			// Whole slots are converted back to minutes with the half minute dropped, because the
			// odd-slot test above already set seconds to 30.
			minutes = (totalSeconds/90)*90/60;
		}
		else if (sumLevel.equalsIgnoreCase("X"))
		{
			seconds = 0;
			minutes = minutes - (minutes%2);
		}
		else if (sumLevel.equalsIgnoreCase("T5") || sumLevel.equalsIgnoreCase("Z"))
		{		
			minutes = minutes - (minutes%5);
			seconds =0;
		}
		else if (sumLevel.equalsIgnoreCase("T"))
		{		
			minutes = minutes - (minutes%15);
			seconds =0;
		}
		else if (sumLevel.equalsIgnoreCase("H"))
		{		
			minutes =0;
			seconds =0;
		}
		else if (sumLevel.equalsIgnoreCase("G"))
		{		
			hour = hour - (hour%4);
			minutes =0;
			seconds =0;
		}
		else if (sumLevel.equalsIgnoreCase("D"))
		{
			hour = 0;
			minutes = 0;
			seconds = 0;
		}
		else if (sumLevel.equalsIgnoreCase("W"))
		{
			// W starts from the first day of the week given by DateUtil and zeroes the hour,
			// minute and second fields; the set below is skipped so that result stands.
			Timestamp t = DateUtil.getFirstDayOfWeekTimestamp(Timestamp.valueOf(timeStr));
			c1.setTime(t);
			c1.set(Calendar.HOUR, 0); 
			c1.set(Calendar.MINUTE, 0);
			c1.set(Calendar.SECOND, 0);
		}
		else if (sumLevel.equalsIgnoreCase("M"))
		{
			// beggining of the month
			day = 1;
			hour = 0;
			minutes = 0;
			seconds = 0;
		}

		// Calendar.set keeps the milliseconds from getInstance, which is why nanos are cleared
		// afterwards. A sum level not listed above keeps all fields, only dropping sub-second
		// parts.
		if (!sumLevel.equalsIgnoreCase("W")) c1.set(year,mon-1,day,hour,minutes,seconds);

		// Get rid of millis/nanos
		Timestamp t = new Timestamp(c1.getTime().getTime());
		t.setNanos(0);
		return t.toString();
	}

	private Timestamp advanceTime(Timestamp time)
	{
		String sumLevel = m_mdb.getSumLevel();
		if ((sumLevel == null) || (time == null)) return null;

		// Step sizes match the rounding buckets in roundTimeToSumLevel, so a rounded start
		// advanced repeatedly stays on bucket boundaries. Example: T moves a rounded 10:15:00 to
		// 10:30:00.
		if (sumLevel.equalsIgnoreCase("S"))
		{
			// 30 seconds
			time = DateUtil.addSecs(time, 30);
		}
		else if (sumLevel.equalsIgnoreCase("U"))
		{
			// Minute value
			time = DateUtil.addSecs(time, 60);
		}
		else if (sumLevel.equalsIgnoreCase("V"))
		{
			// 90 seconds
			time = DateUtil.addSecs(time, 90);
		}
		else if (sumLevel.equalsIgnoreCase("X"))
		{
			time = DateUtil.addSecs(time, 120);
		}
		else if (sumLevel.equalsIgnoreCase("T5") || sumLevel.equalsIgnoreCase("Z"))
		{
			// 5 minutes
			time = DateUtil.addSecs(time, 300);
		}
		else if (sumLevel.equalsIgnoreCase("T"))
		{
			// 15 minutes
			time = DateUtil.addSecs(time, 900);
		}
		else if (sumLevel.equalsIgnoreCase("H"))
		{
			// Hourly
			time = DateUtil.addHour(time);
		}
		else if (sumLevel.equalsIgnoreCase("G"))
		{
			// 4 hours
			time = DateUtil.addHours(time, 4);
		}
		else if (sumLevel.equalsIgnoreCase("D"))
		{
			// Daily
			time = DateUtil.addDays(time,1);
		}
		else if (sumLevel.equalsIgnoreCase("W"))
		{
			// Weekly
			time = DateUtil.addWeeks(time,1);
		}
		else if (sumLevel.equalsIgnoreCase("M"))
		{
			// Monthly
			time = DateUtil.addMonths(time,1);
		}

		// Any unlisted sum level leaves the time unchanged apart from nanos, so the caller's value
		// does not move.
		time.setNanos(0);
		return time;
	}

	private void handleUTF8Failure(byte[] columnBytes, String columnValue, int colNum)
	{
		logger.finer(new StringBuffer().append("Encountered illigel utf-8 value returning ").append(columnValue).toString());
		errorInformationProps.setProperty(new StringBuffer().append("UTF-8 Col-").append(colNum).toString(), columnValue);


		try
		{ // just an attempt to get bytes, may crash
			// Records the three raw bytes at indexes equal to the decoded length onward, in hex; a
			// negative byte such as -61 prints as ffffffc3. An index past the array end is
			// silently ignored.
			errorInformationProps.setProperty(new StringBuffer().append("Byte 1 col-").append(colNum).toString(), Integer.toHexString(new Byte(columnBytes[columnValue.length()]).intValue()));
			errorInformationProps.setProperty(new StringBuffer().append("Byte 2 col-").append(colNum).toString(), Integer.toHexString(new Byte(columnBytes[columnValue.length() + 1]).intValue()));
			errorInformationProps.setProperty(new StringBuffer().append("Byte 3 col-").append(colNum).toString(), Integer.toHexString(new Byte(columnBytes[columnValue.length() + 2]).intValue()));
		}
		catch (Exception e)
		{
			// do nothing
		}

		logProperties(Level.FINER,true);
	}

	// Builds the SQL text of the query
	public abstract void prepareSQLText() throws RetrieverException;

	public String getPoolType()
	{
		return m_poolType;
	}

	public String getPoolVersion()
	{
		return m_poolVersion;
	}
	/**
	 * Makes executeBuildAndAddQuery commit the connection after a successful reply; nothing in
	 * this class clears it again.
	 */
	protected void setCommitRequired()
	{
		m_isCommitRequired = true;
	}

	/**
	 * Has no effect in this class.
	 */
	public void setParallelExecution()
	{
		//do nothing
	}

	public void setSmartLinkColor(String smartLinkColor)
	{
		m_smartLinkColor = smartLinkColor;
	}

	public String getSmartLinkColor()
	{
		return m_smartLinkColor;
	}
}
