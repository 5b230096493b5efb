package com.sydalia.shared.unloader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.logger.Level;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import oracle.jdbc.OraclePreparedStatement;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

abstract class BaseSqlQuery extends BaseQuery implements SQLXMLCreator {
	private String m_queryText = "";
	/**
	 * A value of -1, or anything 0 or below, means no row limit in executeQuery.
	 */
	private int m_queryFetchRows = -1;
	private int m_querySkipRows = 0;
	private int m_queryTimeout = 30000;
	private ResultSet m_queryResultSet = null;
	private Connection m_queryConnection = null;
	PreparedStatement m_pstmt = null;
	private String m_connectionPoolName = null;
	private boolean m_replySent = false;

	protected String m_path = null;
	protected int m_rowsInFile = 10000;
	/**
	 * A value of -1 disables truncation of the last LONGVARCHAR column.
	 */
	protected int m_longMaxLength = -1;

	protected boolean m_singleInserts = false;
	protected boolean ignoreDuplicates = false;
	protected boolean isUpgrade = false;
	protected boolean gzipOutput = false;

	protected RowsetWriter rowsetWriter = null;

	protected String POST_FIX = null;

	private String m_poolType = null;
	private String poolVersion = null;

	/**
	 * @param queryRootElement
	 *            the element representing the query in the request XML.
	 * @param queryConnection
	 *            the database connection to use for the query.
	 * @param outputElement
	 *            the root to attach the reply to.
	 * @param connectionPoolName
	 *            the name of the connection pool of the connection.
	 * @param os
	 *            the output stream where the ResultSet will return
	 * @param types
	 *            true if to add types to column names, null or false if not
	 * @param rw
	 *            the writer used to write the unloaded rows.
	 */
	public BaseSqlQuery(Element queryRootElement, Connection queryConnection,
			Element outputElement, String connectionPoolName,
			OutputStream os, String types, RowsetWriter rw)
			throws UnloaderException {
		super(queryRootElement, outputElement, os, types);

		m_queryConnection = queryConnection;
		rowsetWriter = rw;
		m_connectionPoolName = connectionPoolName;

		errorInformationProps.setProperty("connection Pool Name",
				connectionPoolName);

	}

	/**
	 * Returns the name of the connection pool from which the current connection
	 * was obtained
	 */
	public String getConnectionPoolName() {
		return m_connectionPoolName;
	}

	/**
	 * Returns the query text.
	 */
	public String getQueryText() {
		return m_queryText;
	}

	/**
	 * Sets the query text.
	 */
	public void setQueryText(String queryText) throws UnloaderException {

		logger.finer(new StringBuffer().append("The query text before pres: ")
				.append(queryText).toString());
		String poolType = null;

		try {
			ConnectionManager cm = ConnectionManager.getInstance();
			// A connection that carries its own pool type and version takes precedence over the
			// pool-name lookup in ConnectionManager.
			if (m_queryConnection instanceof ConnectionTimestamp) {
				poolType = ((ConnectionTimestamp) m_queryConnection)
						.getPoolType();
				poolVersion = ((ConnectionTimestamp) m_queryConnection)
						.getPoolVersion();
			} else {
				poolType = cm.getPoolType(m_connectionPoolName);
				poolVersion = cm.getPoolVersion(m_connectionPoolName);
			}

			SyntaxParser parser = new SyntaxParser();
			m_queryText = parser.substitutePresCommands(queryText, poolType,
					poolVersion);
		} catch (ConnectionPoolException cpE) {
			throw new UnloaderException(logger.getMSGTranslation("2050092",
					null, null), cpE);
		} catch (Exception e) {
			// unexpected pres exception
			throw new UnloaderException(e.getMessage(), e);
		}

		// The SQL after pres substitution is kept for error reports.
		errorInformationProps.setProperty("prepared SQL", m_queryText);

		logger.fine(new StringBuffer().append("The query text to prepare: ")
				.append(m_queryText).toString());

		try {
			// mssql gets a scroll-sensitive statement with a fetch size of 1000. Every other pool
			// type except hsql is cast to OraclePreparedStatement for row prefetch, so those
			// connections must be Oracle ones.
			if (poolType.equals("mssql")) {
				m_pstmt = m_queryConnection.prepareStatement(m_queryText,
						java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,
						java.sql.ResultSet.CONCUR_READ_ONLY);
				m_pstmt.setFetchSize(1000);
			} else {
				m_pstmt = m_queryConnection.prepareStatement(m_queryText,
						java.sql.ResultSet.TYPE_FORWARD_ONLY,
						java.sql.ResultSet.CONCUR_READ_ONLY);
				// The embedded HSQLDB pool's statements have no Oracle row prefetch.
				if (!poolType.equals("hsql"))
					((OraclePreparedStatement) m_pstmt).setRowPrefetch(1000);
			}
		} catch (SQLException sqlE) {
			throw new UnloaderJDBCException(UnloaderJDBCException.toMessage(
					"2050093", getQueryID()), sqlE);
		}
	}

	

	public Connection getQueryConnection() {
		return m_queryConnection;
	}

	/**
	 * Returns the number of rows to be fetched when running the query.
	 */
	public int getQueryFetchRows() {
		return m_queryFetchRows;
	}

	/**
	 * Sets the number of rows to be fetched when running the query.
	 */
	public void setQueryFetchRows(int queryFetchRows) {
		m_queryFetchRows = queryFetchRows;
	}

	/**
	 * Returns the number of rows to be skipped when running the query.
	 */
	public int getQuerySkipRows() {
		return m_querySkipRows;
	}

	/**
	 * Sets the number of rows to be skipped when running the query.
	 */
	public void setQuerySkipRows(int querySkipRows) {
		m_querySkipRows = querySkipRows;
	}

	/**
	 * Returns the SQL statement timeout to use when running the query.
	 */
	public int getQueryTimeout() {
		return m_queryTimeout;
	}

	/**
	 * Sets the SQL statement timeout to use when running the query.
	 */
	public void setQueryTimeout(int queryTimeout) {
		m_queryTimeout = queryTimeout;
	}

	/**
	 * Returns the SQL ResultSet to be sent in the reply.
	 */
	public ResultSet getQueryResultSet() {
		return m_queryResultSet;
	}

	/**
	 * Sets the SQL ResultSet to be sent in the reply.
	 */
	public void setQueryResultSet(ResultSet queryResultSet) {
		m_queryResultSet = queryResultSet;
	}
	

	/**
	 * Returns the PreparedStatement.
	 */
	public PreparedStatement getPreparedStatement() {
		return m_pstmt;
	}

	/**
	 * Sets the PreparedStatement.
	 */
	public void setPreparedStatement(PreparedStatement pstmt) {
		m_pstmt = pstmt;
	}
	

	protected boolean getWasReplySent() {
		return m_replySent;
	}

	protected void setWasReplySent(boolean replySent) {
		m_replySent = replySent;
	}

	/**
	 * Instantiates the query meta data from the query meta data XML element.
	 */
	public void handleMetaData(Element metaDataElement)
			throws UnloaderXMLException {

		if (metaDataElement != null) { 
			Element e = metaDataElement.getChild("fetch-rows");
			if (e != null) {
				try {
					m_queryFetchRows = e.getAttribute("value").getIntValue();
				} catch (DataConversionException dce) {
					throw new UnloaderXMLException(UnloaderXMLException
							.toMessage(
									new StringBuffer().append(
											logger.getMSGTranslation("2050048",
													null,
													new Object[] { "fetch-rows" }))
											.append(getQueryID()).toString(),
									e), dce);
				}
			}

			e = metaDataElement.getChild("skip-rows");
			if (e != null) {
				try {
					setQuerySkipRows(e.getAttribute("value").getIntValue());
				} catch (DataConversionException dce) {
					throw new UnloaderXMLException(UnloaderXMLException
							.toMessage(
									new StringBuffer().append(
											logger.getMSGTranslation("2050048",
													null,
													new Object[] { "skip-rows" }))
											.append(getQueryID()).toString(),
									e), dce);
				}
			}

			e = metaDataElement.getChild("timeout");
			if (e != null) {
				try {
					setQueryTimeout(e.getAttribute("value").getIntValue());
				} catch (DataConversionException dce) {
					throw new UnloaderXMLException(UnloaderXMLException
							.toMessage(
									new StringBuffer().append(
											logger.getMSGTranslation("2050048",
													null,
													new Object[] { "timeout" }))
											.append(getQueryID()).toString(),
									e), dce);
				}
			}
			e = metaDataElement.getChild("path");
			if (e != null) {
				m_path = e.getAttributeValue("value");
			}

			e = metaDataElement.getChild("rows-in-file");
			if (e != null) {
				try {
					m_rowsInFile = e.getAttribute("value").getIntValue();
				} catch (DataConversionException dce) {
					throw new UnloaderXMLException(UnloaderXMLException
							.toMessage(
									new StringBuffer().append(
											logger.getMSGTranslation("2050048",
													null,
													new Object[] { "rows-in-file" }))
											.append(getQueryID()).toString(),
									e), dce);
				}
			}
			e = metaDataElement.getChild("long-max-length");
			if (e != null) {
				try {
					m_longMaxLength = e.getAttribute("value").getIntValue();
				} catch (DataConversionException dce) {
					throw new UnloaderXMLException(UnloaderXMLException
							.toMessage(
									new StringBuffer().append(
											logger.getMSGTranslation("2050048",
													null,
													new Object[] { "long-max-length" }))
											.append(getQueryID()).toString(),
									e), dce);
				}
			}

			e = metaDataElement.getChild("single-inserts");
			// The flag elements turn on only when value is exactly "true". They are never reset to
			// false by this method.
			if (e != null && e.getAttributeValue("value").equals("true")) {
				m_singleInserts = true;
			}
			e = metaDataElement.getChild("ignore-duplicates");
			if (e != null && e.getAttributeValue("value").equals("true")) {
				ignoreDuplicates = true;
			}
			e = metaDataElement.getChild("upgrade");
			if (e != null && e.getAttributeValue("value").equals("true")) {
				isUpgrade = true;
			}

			e = metaDataElement.getChild("gzip");
			if (e != null && e.getAttributeValue("value").equals("true")) {
				gzipOutput = true;
			}

			// The suffix falls back to ".dat" only when a metadata element is given. Without one,
			// POST_FIX stays unset.
			e = metaDataElement.getChild("suffix");
			if (e != null) {
				POST_FIX = e.getAttribute("value").getValue();
			} else {
				POST_FIX = ".dat";
			}

		}
	}

	/**
	 * Executes the prepared statement and stores its result set.
	 */
	public void executeQuery() throws UnloaderJDBCException {

		try {

			// Skipped rows are still read from the cursor and thrown away, so the row cap must
			// cover both. With fetch-rows 100 and skip-rows 20 the cap is 120. A fetch-rows value
			// of 0 or below gives 0, which JDBC treats as no limit.
			m_pstmt.setMaxRows(m_queryFetchRows > 0 ? m_queryFetchRows + m_querySkipRows : 0);
			// The timeout value is passed through unchanged, and JDBC counts it in seconds.
			m_pstmt.setQueryTimeout(m_queryTimeout);

		} catch (SQLException sqle) {
			throw new UnloaderJDBCException(UnloaderJDBCException.toMessage(
					"2050094", getQueryID()), sqle);
		}
		try {

			ResultSet rs = m_pstmt.executeQuery();
			setQueryResultSet(rs);

		} catch (SQLException sqle) {
			throw new UnloaderJDBCException(UnloaderJDBCException.toMessage(
					"2050095", getQueryID()), sqle);
		}

	}

	/**
	 * Executes query by calling executeQuery(), writing the rows by calling
	 * XMLCreateStream() and adding the result to the response document.
	 */
	public void executeBuildAndAddQuery() throws UnloaderException {
		// Nothing runs if a reply was already sent for this query.
		if (getWasReplySent()) {
			return;
		}

		try {

			executeQuery();

			XMLCreateStream();

			try {
				// Closing the statement also closes its result set under JDBC.
				m_pstmt.close();
			} catch (SQLException sqlE) {
				logger.log(Level.SEVERE, "2050099", null, null, sqlE);
			}

		} catch (UnloaderException re) {
			logger.log(Level.SEVERE, "2050098", null, null, re);
			try {
				m_pstmt.close();
			} catch (SQLException sqlE) {
				logger.log(Level.SEVERE, "2050099", null, null, sqlE);
			}
			Element error = XMLCreateErrorMessage(this,
					8200, re.toString(), re);

			addQuery(error, getOutputElement());
		}
	}


	/**
	 * Errors are only logged here; the caller is not told the query failed.
	 */
	public void run() {
		try {
			executeBuildAndAddQuery();
		} catch (UnloaderException re) {
			logger.log(Level.SEVERE, "2050101", null, null, re);
		}
	}

	public abstract void prepareSQLText() throws UnloaderException;

	/**
	 * Builds the rowset element describing the query result. When the
	 * exception was caused by an SQLException, the return code is taken from
	 * the error codes of the pool type.
	 * 
	 * @param baseQuery
	 *            BaseQuery request
	 * @return Element with the query-results message
	 */
	public synchronized Element XMLCreateErrorMessage(BaseQuery baseQuery,
			int returnCode, String errorMessage, UnloaderException re)
			throws UnloaderException {
		Throwable cause = null;

		// Get error message from error-message xml
		if (re != null && re.getCause() instanceof SQLException) {
			cause = re.getCause();
			try {
				ErrorCodesHolder ech = ErrorCodesHolder.getInstance();
				if (m_queryConnection instanceof ConnectionTimestamp) {
					m_poolType = ((ConnectionTimestamp) m_queryConnection)
							.getPoolType();
				} else {
					m_poolType = ConnectionManager.getInstance().getPoolType(
							m_connectionPoolName);
				}
				returnCode = ech.returnCodeForSqlError(0, getConnectionPoolName(),
						m_poolType, ((SQLException) cause).getErrorCode());
			} catch (Exception e) {
			}
		}

		Element rowset = null;
		String requestID = null;

		requestID = baseQuery.getQueryID();

		rowset = new Element("rowset");
		rowset.setAttribute(new Attribute("id", requestID));

		String strReturnCode = new Integer(returnCode).toString();
		Element code = new Element("code").setText(strReturnCode);
		Element error = new Element("error");
		if (null != errorMessage) {
			Element errorElement = new Element("description").setText(errorMessage);
			error.addContent(errorElement);
		}

		// Child order under error is description (when a message is given), code, the external
		// code and description for SQL errors, and then parameters.
		rowset.addContent(error);
		error.addContent(code);

		if (re != null && cause != null) {
			Element params = new Element("parameters");
			Element param = new Element("parameter");
			param.setAttribute("name", "message");
			if (cause instanceof SQLException) {
				String SQLCode = Integer
						.toString(((SQLException) cause).getErrorCode());
				String SQLMsg = ((SQLException) cause).getMessage();
				error.addContent(new Element("external-code").setText(SQLCode));
				error.addContent(new Element("external-description")
						.setText(SQLMsg));
				param.setAttribute("value", new StringBuffer().append(SQLCode)
						.append(" : ").append(SQLMsg).toString());
			} else {
				param.setAttribute("value", re.getMessage());
			}
			params.addContent(param);
			error.addContent(params);
		} else if (re != null) {
			Element params = new Element("parameters");
			Element param = new Element("parameter");
			param.setAttribute("name", "message");
			param.setAttribute("value", re.getMessage());
			params.addContent(param);
			error.addContent(params);
		}

		return rowset;
	}

	/**
	 * This method is excuted when the query was succesfull and a result set is
	 * ready to be written. It delegates to XMLCreateStream().

	 * @return always null
	 */
	public synchronized Element XMLCreateResultSet(BaseSqlQuery baseSqlQuery)
			throws UnloaderException {

		baseSqlQuery.XMLCreateStream();
		return null;

	}

	/**
	 * This method is excuted when the query has returned its result set. It
	 * iterates through all the rows, writes them to the output files and adds
	 * the rowset element for the result to the output element.
	 */
	public synchronized void XMLCreateStream() throws UnloaderException {

		String value = null;
		String requestID = null;
		int rowCount = 0;
		int totalRows = 0;

		try { 
			requestID = getQueryID();

			ResultSet rs = getQueryResultSet();

			if (null == rs) {
				throw new UnloaderJDBCException(UnloaderJDBCException.toMessage(
						"2050102", getQueryID()));
			}

			ResultSetMetaData resultSetMeteData = rs.getMetaData();
			int numCols = resultSetMeteData.getColumnCount();

			// Skipping first skip-row rows
			while (rowCount < m_querySkipRows && rs.next()) {
				rowCount++;
			}

			// ************************************************************************
			// Add Column Names

			List<Object> columns = new ArrayList<Object>();
			List<Object> values = new ArrayList<Object>();

			for (int counter = 1; counter <= numCols; counter++) {
				// Columns whose label ends in "_ROWID" are left out of the header. The value loop
				// below skips the same labels, so header and values stay aligned.
				if (!resultSetMeteData.getColumnLabel(counter).endsWith(
						"_ROWID")) {
					columns.add(resultSetMeteData.getColumnLabel(counter));
				}
			}

			// From here on, rowCount is the 1-based position of the next row within the current
			// output file, not a count of skipped rows. A value of 1 means a new file must be
			// opened before writing.
			rowCount = 1; // this counts rows in file from now on

			// ************************************************************************
			while (rs.next()) {

				if (rowCount == 1) {

					// The file number is left-padded with zeros to the length of ZEROS. For
					// example, with a five-character ZEROS and file number 7, the name ends in
					// "00007" followed by the suffix.
					String newFileName = new StringBuffer().append(m_path)
							.append(streamFileName)
							.append(ZEROS.substring(0, ZEROS.length()
									- Integer.toString(currentFileNo).length()))
							.append(Integer.toString(currentFileNo))
							.append(POST_FIX).toString();

					if (gzipOutput) {
						// m_os is replaced for each output file, so the stream given to the
						// constructor is not where rows are written.
						m_os = new GZIPOutputStream(new FileOutputStream(
								newFileName));
					} else {
						m_os = new FileOutputStream(newFileName);
					}

					try {
						// The writer is re-initialised and the column header rowset is written
						// again for every file, so each file carries its own column list.
						rowsetWriter.Init(m_os, m_connectionPoolName);
						rowsetWriter.addRowset(requestID, columns, false,
								false, true, ignoreDuplicates, m_singleInserts,
								isUpgrade, false, null);
					} catch (IOException ex) {
						throw new UnloaderException(logger.getMSGTranslation(
								"2050039", null, null), ex);
					}

				}

				// All columns except the last are handled here. The last column is read separately
				// because it is the only one that long-max-length truncation applies to.
				for (int colNum = 1; colNum <= (numCols - 1); colNum++) {
					try {
						if (!resultSetMeteData.getColumnLabel(colNum).endsWith(
								"_ROWID")) {

							value = null;

							// DATE columns are read as Timestamp so the time part is kept. The
							// output uses Timestamp.toString format, yyyy-mm-dd
							// hh:mm:ss.fffffffff.
							if (resultSetMeteData.getColumnType(colNum) == Types.DATE) {
								// provide standard timestamp format including
								// nanosecond
								Timestamp temp = rs.getTimestamp(colNum);
								if (temp != null)
									value = temp.toString();
							} else {
								value = replaceIllegalChars(rs
										.getString(colNum));
							}
							
							// An empty string is written as the marker "***EMPTY" so it stays
							// distinct from SQL NULL. The last column does not get this mapping.
							if (value != null && value.equals("")) {
								value = "***EMPTY";
							}
			
							values.add(value);
						}
					} catch (SQLException sqlE) {

						// Only errors whose message contains "failUTF8Conv" after the first
						// character fall back to reading raw bytes. Every other SQLException is
						// rethrown and aborts the unload.
						if (sqlE.getMessage().indexOf("failUTF8Conv") <= 0) {
							throw sqlE;
						}

						byte[] bb = rs.getBytes(colNum);

						String columnValue = new String(bb, "UTF-8");
						values.add(columnValue);

						logger.finer(new StringBuffer()
								.append("Encountered illigel utf-8 value returning ")
								.append(columnValue).toString());

						// still need to see what to return!
						errorInformationProps.setProperty(new StringBuffer()
								.append("UTF-8 Col-").append(colNum).toString(),
								columnValue);

						// This records, in hex, the three bytes at offsets equal to the decoded
						// length and the two after it. Any out-of-range index is swallowed, so
						// this diagnostic can never fail the row.
						try { // to be safe
							errorInformationProps.setProperty(new StringBuffer()
									.append("Byte 1 col-").append(colNum)
									.toString(), Integer.toHexString(new Byte(
									bb[columnValue.length()]).intValue()));
							errorInformationProps.setProperty(new StringBuffer()
									.append("Byte 2 col-").append(colNum)
									.toString(), Integer.toHexString(new Byte(
									bb[columnValue.length() + 1]).intValue()));
							errorInformationProps.setProperty(new StringBuffer()
									.append("Byte 3 col-").append(colNum)
									.toString(), Integer.toHexString(new Byte(
									bb[columnValue.length() + 2]).intValue()));

						} catch (Exception e) {
							// ignore error here...
						}

						logProperties(Level.FINER);

					}

				}

				// last column
				String lastValue = null;
				try { 

					if (resultSetMeteData.getColumnType(numCols) == Types.DATE) {
						// provide standard timestamp format including
						// nanosecond
						Timestamp temp = rs.getTimestamp(numCols);
						if (temp != null)
							lastValue = temp.toString();
					} else {
						lastValue = replaceIllegalChars(rs.getString(numCols));
					}
				} catch (SQLException sqlE) {

					if (sqlE.getMessage().indexOf("failUTF8Conv") <= 0) {
						throw sqlE;
					}

					byte[] bb = rs.getBytes(numCols);

					lastValue = new String(bb, "UTF-8");

					logger.finer(new StringBuffer()
							.append("Encountered illigel utf-8 value returning ")
							.append(lastValue).toString());

					// still need to see what to return!
					errorInformationProps.setProperty(new StringBuffer()
							.append("UTF-8 Col-").append(numCols).toString(),
							lastValue);

					try { // to be safe
						errorInformationProps.setProperty(new StringBuffer()
								.append("Byte 1 col-").append(numCols)
								.toString(), Integer.toHexString(new Byte(bb[lastValue
								.length()]).intValue()));
						errorInformationProps.setProperty(new StringBuffer()
								.append("Byte 2 col-").append(numCols)
								.toString(), Integer.toHexString(new Byte(bb[lastValue
								.length() + 1]).intValue()));
						errorInformationProps.setProperty(new StringBuffer()
								.append("Byte 3 col-").append(numCols)
								.toString(), Integer.toHexString(new Byte(bb[lastValue
								.length() + 2]).intValue()));

					} catch (Exception e) {
						// ignore error here...
					}

					logProperties(Level.FINER);

				}

				// Truncation happens only when long-max-length is 0 or more and the last column is
				// LONGVARCHAR. For example, with a limit of 4000, a 5000-character value keeps its
				// first 4000 characters.
				if (lastValue != null && m_longMaxLength > -1
						&& resultSetMeteData.getColumnType(numCols) == Types.LONGVARCHAR
						&& lastValue.length() > m_longMaxLength) {
					values.add(lastValue.substring(0, m_longMaxLength));
				} else {
					values.add(lastValue);
				}

				rowsetWriter.addRowToRowset(values);
				// The same list is reused for every row, so it is cleared after the writer has
				// taken the row.
				values.clear();
				totalRows++;

				// The file is closed once it holds m_rowsInFile rows. Resetting rowCount to 1
				// makes the next row, if there is one, open the next numbered file. For example,
				// with rows-in-file 10000, row 10001 starts a second file.
				if (rowCount >= m_rowsInFile) {
					rowsetWriter.flushStream();
					m_os.close();

					currentFileNo++;
					rowCount = 1;

				} else {
					rowCount++;
				}

			}// end while more rows

			// The current file is closed only if it received rows since the last roll-over. If the
			// query returns no rows, no file is created. If the total is an exact multiple of
			// rows-in-file, the last file was already closed inside the loop.
			if (rowCount > 1) {
				rowsetWriter.flushStream();
				m_os.close();
			}
		} catch (Exception e) {
			throw new UnloaderJDBCException(UnloaderJDBCException.toMessage(
					"2050104", getQueryID()), e);

		}

		Element rowsetInfo = new Element("rowset-info");
		// add affected-rows as a child to rowset-info
		Element element = new Element("affected-rows").setText(Integer
				.toString(totalRows));
		rowsetInfo.addContent(element);
		// A success reply is the same rowset element with code 0 and no description, extended with
		// rowset-info.
		Element a = XMLCreateErrorMessage(this, 0, null, null);
		a.addContent(rowsetInfo);
		addQuery(a, getOutputElement());
	}

	/**
	 * m_poolType is assigned only in XMLCreateErrorMessage when the error has an SQLException
	 * cause. Before that, this returns null.
	 */
	public String getPoolType() {
		return this.m_poolType;
	}

	public String getPoolVersion() {
		return this.poolVersion;
	}

	

	

	
	
	/**
	 * Replaces characters that are not valid in XML with '?'.
	 */
	private String replaceIllegalChars(String s) {
		
		if (s != null) {
			char[] temp = s.toCharArray();
			
				for (int i = 0; i < s.length(); i++) {
				char c = temp[i];
				// This keeps tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD, which are the XML
				// 1.0 characters in the BMP. Each surrogate half becomes '?', so a supplementary
				// character is written as "??".
				if (!(c> 0x1f && c < 0xd800) && !(c >0xdfff && c<0xfffe) && c!=0x09 && c!=0x0a && c!=0x0d){							
					temp[i] = '?';
				}
				
			}
			return  String.valueOf(temp);
		}
		return null;
	}
	
		
	

}
