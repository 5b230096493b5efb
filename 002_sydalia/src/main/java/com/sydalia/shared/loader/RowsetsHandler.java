/*
 * Loads database tables from an XML stream parsed with SAX, where a rowsets element names a
 * connection pool and each rowset element carries the rows of one table. The start of rowsets
 * takes a pooled connection with auto-commit off and the table definitions reader. Each rowset
 * then checks whether its named file was already loaded, opens a job history entry, applies the
 * table options and builds a table-specific SAXLoadHandler. Column, row and statement text feeds
 * that handler; the end of a rowset flushes and commits, and the end of rowsets frees the
 * connection. Every failure goes through handleException, which rolls back, records the failure
 * and either skips to the next rowset or rethrows, guided by the shared m_skipToNextRowset flag.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.time.I3Time;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RowsetsHandler extends DefaultHandler
{
	/**
	 * Logger used for tracing each element and for translated error messages.
	 */
	protected Logger log = LogService.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null, null, false, null, InstanceServersController.getInstance());
	/** Tablename attribute contains the currently loaded tablename */
	protected String m_tableName = null;
	/** Contain the name of the currently started tag */
	private String m_elementName = "";
	/** Contain the name of the connection pool used to load the data */
	protected String m_poolName = null;

	/**
	 * Single pooled connection shared by every rowset of the stream; obtained in initConnection,
	 * released at the end of rowsets or in closeHandler.
	 */
	protected Connection m_conn = null;
	protected ConnectionManager m_cm = null;
	/**
	 * Table-specific loader for the current rowset; null before the first rowset and after a
	 * skipped rowset ends.
	 */
	protected SAXLoadHandler m_handler = null;
	/**
	 * Commit interval handed to the loaders: 0 for single-commit, -1 for no-commit, otherwise the
	 * interval from LoadParameters.
	 */
	protected int m_commitLength = 1000;
	protected int m_batchSize = 100;
	protected DdmlFilesReader m_dfr = null;
	protected boolean m_continueOnError = false;
	/**
	 * When true, all element events are ignored until the end of the current rowset; set for
	 * already-loaded files, timestamp-only rowsets and errors under continue-on-error.
	 */
	private boolean m_skipToNextRowset = false;
	protected LoadParameters m_lp = LoadParameters.getInstance();
	/**
	 * Exception from the rowsets start or connection setup, kept so callers can read it after
	 * parsing aborts.
	 */
	private Exception m_rowsetsException = null;
	protected boolean m_ignoreDups = false;
	protected boolean m_ignoreForeign = false;
	protected JobHistory m_jobHistory = null;
	/**
	 * One LoaderError per rowset that passed the already-loaded check, plus any created by
	 * updateLoaderError.
	 */
	protected List<LoaderError> m_loadResult = new ArrayList<LoaderError>();
	protected LoaderError m_loadError = null;
	protected boolean m_singleInserts = false;
	protected LoadController m_lc = null;
	/**
	 * Instance code, product, technology and server identify the LoadedFiles records; only the
	 * five-argument constructor sets them.
	 */
	private int m_instanceCode = -1;
    private String m_productCode = null;
    private String m_technology = null;
    private String m_serverName = null;

	/**
	 * Rowset name attribute; non-null only for named rowsets and cleared once the file is marked
	 * as loaded.
	 */
	private String m_rowsetName = null;
	protected int m_rowsetNum = 0;
	protected int m_rowNum = 0;
	private String m_errorCode = null;
	private String m_errMessage = null;
	
	/**
	 * Source of the job history entries; only the five-argument constructor sets it, and rowset
	 * handling and handleException both use it.
	 */
	protected JobGroup m_jobGroup = null;
	/**
	 * Absolute time in milliseconds built from the retry-time attribute.
	 */
	protected long m_retryTime = 0;
	/**
	 * Text accumulated by characters since the last start tag.
	 */
	private String m_elementText = new String();
	/**
	 * Set when a table is cleaned before load so the rowset end commits even if the loader does
	 * not.
	 */
	protected boolean m_performCommit = false;

	public static final String UPDATE_PWTR_TABLE_RANGE = "UPDATE PS_PWTR_TABLE_RANGE SET PWTR_START_TIMESTAMP = NULL, " +
															"PWTR_END_TIMESTAMP = NULL WHERE PWTR_TABLE_NAME = ?";
	public static final String TRUNCATE_TABLE = "TRUNCATE TABLE ";
	public static final String DELETE_TABLE = "DELETE FROM ";
	
	/**
	 * constructs the rowsets handler and obtains the load controller.
	 */
	public RowsetsHandler()
	{
		super();
		// The load controller tracks which table each running handler is loading, keyed by this
		// handler's hash code.
		m_lc = LoadController.getInstance();
	}
	
	public RowsetsHandler(int instanceCode, String productCode, String tech, String serverName, JobGroup jobGroup) {
	    this();
	    m_instanceCode = instanceCode;
	    m_productCode = productCode;
	    m_jobGroup = jobGroup;
	    m_serverName = serverName;
	    m_technology = tech;
	}
	
	public List<LoaderError> getLoadResult() {
		return m_loadResult;
	}
	
	public String getPoolName() {
		return m_poolName;
	}
	
	public Exception getRowsetsException() {
		return m_rowsetsException;
	}

	/**
	 * @return the name of the current table
	 */
	public String getCurrentTableName() {
		return m_tableName;
	}

	/**
	 * @return the name of the last processed tag
	 */
	public String getCurrentElement() {
		return m_elementName;
	}
	
	/**
	 * @return the number of the current rowset
	 */
	public int getCurrentRowsetNo() {
		return m_rowsetNum;
	}
	
	/**
	 * @return the number of the current row
	 */
	public int getCurrentRowNo() {
		return m_rowNum;
	}

	/**
	 * handles the start of a tag depending on its type:
	 * 
	 * <code>'row' tag</code> counts the row
	 * <code>'rowset' tag</code> checks the attributes and, if needed,
	 * creates the load handler for the relevant table
	 * <code>'rowsets' tag</code> connects to the connection pool
	 * <code>'column' tag</code> registers the load type of the column
	 */
	public void startElement(String namespaceURI, String name, String qName, Attributes atts) throws SAXException
	{
		// Interning lets every tag test below compare with == against string literals, which are
		// interned too.
		m_elementName = name.intern();

		if( m_elementName == "row" && !m_skipToNextRowset )
		{
			m_rowNum++;
		} else if(  m_elementName == "rowset" )
		{
			log.fine("Recived start element rowset" );
					
			// Reset first so a rowset skipped earlier does not suppress this one.
			m_skipToNextRowset = false;		
			try {
				// handleRowsetAttributes returns false for an already-loaded file or a
				// timestamp-only rowset; no loader is built then.
				m_skipToNextRowset = !handleRowsetAttributes(atts);
				if( ! m_skipToNextRowset ) {
					createLoadHandler();
				}
			} catch (Throwable se){
				handleException(se);
			}
			
		} else if( m_elementName == "rowsets")
		{
			log.fine("Recived start element rowsets" );
			
			try
			{
				handleRowsetsAttributes(atts);
				// Table definitions are read per pool, so this must follow
				// handleRowsetsAttributes, which sets m_poolName.
				m_dfr = DdmlFilesReader.getInstance(m_poolName);
			} catch( PssInternalException pie)
			{
				m_rowsetsException = pie;
				// A bad rowsets element aborts the whole parse; it is not routed through
				// handleException.
				throw new SAXException( pie.getMessage() , pie );
			}
		}  else if(m_elementName == "column"){		
			log.fine("Recived start element column" );
			
			if( ! m_skipToNextRowset) {
				// A column before any loader exists means the rowset header was missing or failed.
				if( null == m_handler ){
					handleException( new PssInternalException( log.getMSGTranslation("-1", "Data sent for load is in the wrong format", new Object[]{m_tableName}) ) );
				}
				else {
					int loadTypeIndex = -1;
					// The loadType attribute is optional; when absent, loadTypeIndex stays -1 and
					// the column gets load type "1".
					if( atts != null && atts.getLength() >0 && (loadTypeIndex = atts.getIndex("loadType")) != -1)
						m_handler.addLoadType(atts.getValue(loadTypeIndex));
					if(loadTypeIndex == -1)
						m_handler.addLoadType("1");
				}
			}
		} 
		
		// Starting any element discards earlier text, so each element sees only its own
		// characters.
		m_elementText = new String();
		
	}
	
	protected void createLoadHandler() throws PssInternalException, SAXException {
		// The factory can throw for an unknown dbms or table type; that propagates to
		// startElement's catch.
		m_handler = SAXLoaderFactory( m_conn );
		if( null == m_handler && !m_skipToNextRowset ) {
			handleException( new PssInternalException( log.getMSGTranslation("2050146", null, new Object[]{ m_tableName}) ) );
		}
		// The entry is removed at the end of the rowset or in handleException.
		m_lc.addEntry(Integer.toString(hashCode()), m_tableName);
	}

	/**
	 * handles the end of a tag depending on its type:<br>
	 * 
	 * <code>'rowset' tag</code> executes the pending rows and commits if needed
	 * <code>'rowsets' tag</code> frees the connection
	 */
	public void endElement( String uri , String name , String qName) throws SAXException
	{
		// Interned for the == comparisons below.
		name = name.intern();
		
		// While skipping, only the rowset end matters: it closes any half-built loader, ignoring
		// close errors, and clears the flag so the next rowset loads normally.
		if( m_skipToNextRowset ) {
			if (name == "rowset")
			{
				log.fine("Recived end element rowset");
				
				if (m_handler != null) {
					try {
						m_handler.closeHandler();
					} catch (PssInternalException pssE) {		
						// ignored
					} catch (SQLException sqlE) {	
						// ignored
					}

				}
				m_handler = null;
				m_skipToNextRowset = false;
			}  
			return;
		}

		if( name == "row" )
		{
			
			log.fine("Recived end element row");
			
			String currValue = null;
			try {
				// each value is encoded as: digit count, length digits, separator, value, separator
				int charLength;
				int charNum;
				// Each step skips the count digit, the length digits, the value and one trailing
				// character.
				for (int currChar = 0; currChar < m_elementText.length(); currChar += charLength+charNum+1+1) {
					charLength = Character.digit(m_elementText.charAt(currChar), 10);
					charNum = 0;
					int mul = 1;
					// Digits are read from the last length digit backwards so mul grows by ten;
					// for "212abcdefghijkl;" this gives 2*1 + 1*10 = 12.
					for (int i = charLength; i > 0; i--) {
						charNum += Character.digit(m_elementText.charAt(currChar+i),10) * mul;
						mul *= 10;
					}
					// The value starts right after the last length digit.
					currValue = m_elementText.substring(currChar+charLength+1, charNum+currChar+charLength+1);
					if( currValue != null ) {
						// Turns each "]|>" back into "]]>", the sequence that would otherwise end
						// an XML CDATA section.
						currValue = StringUtil.findAndReplace(currValue,"]|>", "]]>");
					}
					
					m_handler.addValueToList(currValue);
					currValue = null;
				}
				
				// Values are added in column order, then the loader handles the complete row.
				m_handler.handleEndOfRow();

			} catch (Throwable se) {	
				handleException(se);
			}
		} else if(m_elementName == "column") {
			
			log.fine("Recived end element column");
			
			try {
				// Column names are collected in the same order as the load types added at the
				// column start.
				m_handler.addColumnToList(m_elementText);
			} catch (Throwable t) {	
				handleException(t);
			}
		} else if ( name == "columns" ) {
			
			log.fine("Recived end element columns");
			
			try {
				// The temporary table is created before handleEndOfColumns, once all column names
				// are known.
				m_handler.createTemporaryTable();
				m_handler.handleEndOfColumns();
			}
			catch (Throwable se) {
				handleException(se);
			}
		} else if( name == "rowset" )
		{
			log.fine("Recived end element rowset");
			
			try {
				// Flushes any rows still pending in the batch before the optional commit.
				m_handler.forceExecute();
				if (m_performCommit) {
					// Only a cleaned table forces a commit here; otherwise committing follows the
					// loader's commit length.
					m_conn.commit();
					
				}
				
				m_lc.removeEntry(Integer.toString(hashCode()));
			} catch (Throwable se) {	
				handleException(se);
			}
			
			// handleException under continue-on-error sets the skip flag, so a failed rowset is
			// not reported as successful here.
			if( ! m_skipToNextRowset ) {
				try {
					m_loadError.setEndedOK(true);
					m_loadError.setRowsNum(m_rowNum);
					if (m_rowsetName != null) {
			            LoadedFiles lf = new LoadedFiles(m_instanceCode, m_productCode, m_technology, m_serverName);
				        lf.updateFileLoadedSuccessfuly(m_rowsetName);
				        m_rowsetName = null;
					}
			        // Errors while recording success are dropped, so the rows already committed
			        // stay loaded.
			        m_jobHistory.finishJob();
	            } catch (Exception e) {
	            }
			}
		} else if( name == "rowsets" )
		{
			log.fine("Recived end element rowsets");
			
			if (null != m_conn)
				m_cm.freeConnection( m_poolName, m_conn );
			m_conn = null;
		} else if (m_elementName == "statement") {
			
			log.fine("Recived end element statement");
			
			try {
				// Statement text is unescaped like row values before it runs.
				if( m_elementText != null ) {
					m_elementText = StringUtil.findAndReplace(m_elementText,"]|>", "]]>");
				}
				
				handleStatementValue(m_elementText);
			} catch (Throwable t) {	
				handleException(t);
			}
		} else if (name == "error") {
			// A non-zero error code from the stream is reported as a failure but never aborts the
			// parse, because continue-on-error is switched on first.
			if (m_errorCode!=null && !m_errorCode.equals("0")) {
				m_continueOnError = true;
				// An instance id of 0 or -1 from the loader falls back to the configured instance
				// code.
				int inst = (getLastInstanceId() == 0 || getLastInstanceId() == -1)? m_instanceCode : getLastInstanceId();
				handleException( new PssInternalException(log.getMSGTranslation("2050071", null, 
						new Object[]{EnhancedString.upper(m_productCode), new Integer(inst), m_errorCode, m_errMessage, (m_tableName!=null)?"\nfor table " + m_tableName:""})) );
				m_errorCode = null;
				m_errMessage = null;
			}
			
		}
		
		// Cleared so that text after this end tag is not taken as part of a code or description
		// element.
		m_elementName = "";
	}

	/**
	 * concatenates the <code>value</code> supplied by the parser into a string.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if( m_skipToNextRowset ) {
			return;
		}

		// Error code and description text may arrive in several chunks, so each is appended rather
		// than replaced.
		if( m_elementName == "code" ) {
			if (m_errorCode==null) 
				m_errorCode = new String( ch , start , length );
			else
				m_errorCode += new String( ch , start , length );
		} else if( m_elementName == "description" ) {
			if (m_errMessage==null) 
				m_errMessage = new String( ch , start , length );
			else
				m_errMessage += new String( ch , start , length );
		}

		
		// All text, including error fields, is also kept for the end tag handlers.
		m_elementText += new String( ch , start , length ); 
	}

	
	private void handleRowsetsAttributes( Attributes atts ) throws PssInternalException
	{
		int location = atts.getIndex("connection-pool");
		// A missing connection-pool attribute is fatal for the whole stream.
		if( location < 0 )
			throw new PssInternalException(log.getMSGTranslation("2050072", null, null));
		
		m_poolName = atts.getValue( location );

		// The connection is opened before the optional attributes are read, so a later parse
		// failure leaves it held.
		initConnection();
		
		location = atts.getIndex("continue-on-error");
		if (location>-1) {
			String value = atts.getValue(location);
			if (value.equals("true")) {
				m_continueOnError = true;
			}
		}
		
		location = atts.getIndex("retry-time");
		if (location>-1) {
			// retry-time is given in minutes
			String value = atts.getValue(location);
			// retry-time is in minutes; e.g. "5" gives the current time plus 300000 ms.
			m_retryTime = I3Time.getTime() + Integer.parseInt(value) * 60 * 1000;
		}
	}
	
	protected void initConnection() throws PssInternalException
	{
		//connects to the given connection pool
		try {
			log.finer( "connection to pool " + m_poolName );
			m_cm = ConnectionManager.getInstance();
			m_conn = m_cm.getConnection( m_poolName );
			if (null == m_conn) {
				throw new InfraException(null, 
						log.getMSGTranslation("2050073", null, new Object[]{m_poolName}));
			}
			// Auto-commit is off so the loaders and rowset ends control when data is committed.
			m_conn.setAutoCommit(false);
			m_conn.setReadOnly(false);
			// Ends any transaction left open on the pooled connection before loading starts.
			m_conn.commit();
			
		} catch (SQLException sqlE) {
			m_rowsetsException = sqlE;
			throw new PssInternalException(log.getMSGTranslation("2050074", null, null), sqlE);
		} catch (ConnectionPoolException cpE) {
			m_rowsetsException = cpE;
			throw new PssInternalException(log.getMSGTranslation("2050073", null, new Object[]{m_poolName}), cpE);
		}
	}
	
	/**
	 * Releases the current loader and rolls back and frees the connection; used on fatal errors
	 * and by outside callers.
	 */
	public void closeHandler() {
		try {
			if (null != m_handler) {
				m_handler.closeHandler();
				m_handler = null;
			}
		} catch (SQLException e) {
			// do nothing
		} catch (PssInternalException e) {
			// do nothing
		}

		try {
			if (null != m_conn) {
				m_conn.rollback();
		        m_cm.freeConnection( m_poolName, m_conn );
				m_conn = null;
		    }
		} catch (Exception e) {
			log.info("2050037", "Fail to rollback transaction, thus try to free the connection.", 
					new Object[]{"Fail to rollback transaction, thus try to free the connection."}, e);
			if (null != m_conn) {
				m_cm.freeConnection( m_poolName, m_conn );
				m_conn = null;
			}
		}
	}

	private boolean handleRowsetAttributes( Attributes atts ) throws SQLException , PssInternalException
	{
		//<rowset object="pwUser">
		m_rowsetNum++;
		m_rowNum = 0;
		m_performCommit = false;
		
		m_rowsetName = atts.getValue("name");
		if (m_rowsetName!=null) {
            LoadedFiles lf = new LoadedFiles(m_instanceCode, m_productCode, m_technology, m_serverName);
	        // A file name already recorded as loaded for this product instance is skipped without
	        // creating job history.
	        if (lf.isFileLoaded(m_rowsetName)) { 
	            // file was alreday loaded, don't reload 
		        log.fine("not loading rowset: " + m_rowsetName + " for product " +
	    			m_productCode + "/" + m_instanceCode + " because it's already loaded.");
		        return false;
	        }
	        // The file is recorded before loading so a later failure can be marked on it.
	        lf.addEntry(m_rowsetName, null);
		}
		
		// Created before the table name is known, so a missing object/id can still be recorded as
		// a failed job.
		m_jobHistory = m_jobGroup.getNewJobHistory(-1, "N/A", "LOAD");
		if (m_rowsetName!=null)
			m_jobHistory.setFileName(m_rowsetName);
		m_loadError = new LoaderError(null, false, null, m_jobHistory);
		m_loadResult.add(m_loadError);
    
		log.finer("handling attributes of rowset");

		m_tableName = atts.getValue( "object" );
		// The table name comes from object, else id; with neither the rowset fails.
		if( m_tableName == null )
		{
			m_tableName = atts.getValue( "id" );
			if( m_tableName == null)
			{
				m_jobHistory.updateJobFailed("Could not find tag object or id");
				throw new PssInternalException(log.getMSGTranslation("2050075", null, null));
			}
		}
		m_tableName = EnhancedString.upper(m_tableName);
		m_jobHistory.setTableName(m_tableName);
		m_jobHistory.updateChanges();
		m_loadError.setTableName(m_tableName);
		log.finer("loading table: " + m_tableName);
		//get attributes
		
		String singleCommit = atts.getValue("single-commit");
		String noCommit = atts.getValue("no-commit");
		String trunc = atts.getValue("truncate");
		String delete = atts.getValue("delete");
		String ignoreDupsStr = atts.getValue ("ignore-duplicates");
		String ignoreForeignStr = atts.getValue ("ignore-foreign");
		String setTimestamp = atts.getValue("set-timestamp");
		String instanceIdStr = atts.getValue("instance-id");
		String singleInsertsStr = atts.getValue("single-inserts");

		m_batchSize = m_lp.getBatchSize();
		
		// single-commit gives 0; no-commit then overrides either choice with -1.
		if( singleCommit != null && singleCommit.equals("true"))
		{
			m_commitLength = 0;
		}else 
		{
			m_commitLength = m_lp.getInterval();
		}
		
		if (noCommit!=null && noCommit.equals("true")) {
			m_commitLength = -1;
		}
		
		// truncate and delete are independent, so both may run if both are true.
		if( trunc != null && trunc.equals("true") )
		{
			cleanTableBeforeLoad(true);
		}
		
		if( delete != null && delete.equals("true") )
		{
			cleanTableBeforeLoad(false);
		}
		
		m_ignoreDups = (ignoreDupsStr != null)&&(ignoreDupsStr.equals("true"));
		m_ignoreForeign = (ignoreForeignStr != null)&&(ignoreForeignStr.equals("true"));
		m_singleInserts = (singleInsertsStr != null) && singleInsertsStr.equals("true");
		
		// With both set-timestamp and instance-id the rowset only updates the table's time range
		// and no rows are loaded; set-timestamp must be in JDBC timestamp format or valueOf
		// throws.
		if( setTimestamp != null && instanceIdStr != null ) {
			Timestamp date = Timestamp.valueOf(setTimestamp);
			int instanceId = Integer.parseInt(instanceIdStr);
			updateTableTimestamp(date, instanceId, m_tableName);

			m_skipToNextRowset = true;
			return false;
		}

		return true;

	}
	
	/**
	 * The table must be a StatisticsTable or the cast throws, which reaches handleException
	 * through startElement; the job is then closed as finished with zero rows.
	 */
	protected void updateTableTimestamp(Timestamp date, int instanceId,
			String tableName) throws SQLException, PssInternalException {
		Table table = m_dfr.getTable(tableName, false);
		updateTimeRange(date, instanceId, ((StatisticsTable)table).getSummaryLevel(), tableName);
		try {
			m_jobHistory.setInstanceId(instanceId);
			m_jobHistory.setRowsProcessed(0);
			m_jobHistory.finishJob();
			if( m_loadError == null )
				m_loadError = new LoaderError(null, false, null, m_jobHistory);
			m_loadError.setEndedOK(true);
		} catch (Exception e) {
			log.log(Level.SEVERE, "2050091", null, null, e);
		}
	}
	
	/**
	 * Clears the current table before loading and marks the rowset to commit at its end.
	 */
	protected void cleanTableBeforeLoad(boolean trunc) throws PssInternalException, SQLException
	{
		m_performCommit=true;
        Table table = m_dfr.getTable(m_tableName, true);
		PreparedStatement pstmt = null;
		try {
			// Statistics tables also have their recorded start and end timestamps cleared in the
			// time range table.
			if (table instanceof StatisticsTable) {
				pstmt = m_conn.prepareStatement(UPDATE_PWTR_TABLE_RANGE);
				pstmt.setString(1, m_tableName);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}
			
			if (trunc)
				pstmt = m_conn.prepareStatement (TRUNCATE_TABLE + m_tableName);
			else
				pstmt = m_conn.prepareStatement (DELETE_TABLE + m_tableName);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
			
			// A truncate is committed at once; a delete stays in the transaction until the rowset
			// commits or rolls back.
			if (trunc)
				m_conn.commit();
		} catch( SQLException sqlE) {
			if (pstmt!=null)
				pstmt.close();
			throw sqlE;
		}
	}
	
	/**
	 * Empty text does nothing, "commit" in any case commits the connection, and any other text
	 * runs as one SQL statement.
	 */
	protected void handleStatementValue(String value) throws SQLException
	{
		if( value == null || value.equals("") )
			return;
		
		Statement stmt = null;
		try {
			if( value.equalsIgnoreCase("commit") ) {
				m_conn.commit();
			} else {
				stmt = m_conn.createStatement();
				stmt.execute(value);
				stmt.close();
			}
		} catch (SQLException sqlE) {
			if (stmt!=null)
				stmt.close();
			throw sqlE;
		}
	}
	
	 /**
	  * Parses a JDBC-format timestamp and updates the time range of the current table.
	  */
	 protected void updateTimeRange(String timeStamp, int instanceId, int summaryLevel) throws SQLException, PssInternalException
	  {
		Timestamp date = Timestamp.valueOf(timeStamp);
		updateTimeRange(date, instanceId, summaryLevel, null);
	  }
	  
	  /**
	   * Widens the stored time range to include date and commits; e.g. a 10:00–12:00 range with
	   * date 13:00 becomes 10:00–13:00, and with date 09:00 becomes 09:00–12:00.
	   */
	  protected void updateTimeRange(Timestamp date, int instanceId, int summaryLevel, String tableName) throws SQLException, PssInternalException
	  {
	 	 TimeRangeTableManager trtm = null;
	 	 try {
	 		 // A null table name means the current rowset table.
	 		 if( tableName != null ) {
	 			trtm = new TimeRangeTableManager(m_conn,instanceId, tableName, summaryLevel);
	 		 } else {
	 			trtm = new TimeRangeTableManager(m_conn, instanceId, m_tableName, summaryLevel);
	 		 }
		 	// If either stored bound is set and lies on the correct side of date, only the bounds
		 	// that need it are moved outward.
		 	if( ( trtm.getStartDate() != null && !trtm.getStartDate().after(date) ) ||
		 			( trtm.getEndDate() != null && !trtm.getEndDate().before(date) ) ) {
		 		if( trtm.getStartDate() == null || trtm.getStartDate().after(date) )
					trtm.updateStartTimeRange(date);
				if( trtm.getEndDate() == null || trtm.getEndDate().before(date) )			
					trtm.updateEndTimeRange(date);
		 	} else {
		 		// Otherwise, such as when no range is stored yet, the range becomes the single
		 		// instant date.
		 		trtm.updateTimeRange(date, date);
		 	}
		 	m_conn.commit();
			trtm.clearStatement();
		  } catch (SQLException sqle )
		  {
			  trtm.clearStatement();
			  throw sqle;
		  } catch (PssInternalException psi )
		  {
			  if(trtm != null ) {
				  trtm.clearStatement();
			  }
			  throw psi;
		  }			  
	  }

	
	/**
	 * creates the relevant SAX load handler for the current table
	 * 
	 * @param conn is the connection which will execute the load
	 * @return the <code>SAXLoadHandler</code> matching the table type
	 * 			and the dbms type of the connection (oracle or mssql)
	 *
	 * @throws PssInternalException
	 */
	protected SAXLoadHandler SAXLoaderFactory( 
			Connection conn) throws PssInternalException
	{
		String dbmsType = null;
		// A timestamped connection reports its own pool type; otherwise the pool is asked.
		if (conn instanceof ConnectionTimestamp)
			dbmsType = ((ConnectionTimestamp)conn).getPoolType();
		else
			dbmsType = m_cm.getPoolType(m_poolName);
        Table table = m_dfr.getTable(m_tableName, true);
		if( dbmsType == null )
			throw new InfraException(null, 
					log.getMSGTranslation("2050076" , null, null ));

		SAXLoadHandler slh = null;
		
		// Statistics tables get a statistics batch loader for oracle or mssql; any other dbms type
		// is rejected.
		if (table instanceof StatisticsTable) {
			if (dbmsType.equals("oracle")) {// ORACLE	
				slh =  new SAXOracleStatsBatchLoader(conn, m_commitLength, m_batchSize, table, m_ignoreDups, m_ignoreForeign, m_jobHistory, m_poolName);
			}
			else if (dbmsType.equals("mssql")) {
				slh =  new SAXMssqlStatsBatchLoader(conn, m_commitLength, m_batchSize, table, m_ignoreDups, m_ignoreForeign, m_jobHistory, m_poolName);			
			}
			else {
				throw new InfraException(null, 
						log.getMSGTranslation("2050077", 
								null, new Object[]{table.getTableType(), dbmsType}));
			}
		} else {
			// single-inserts is checked before the dbms type, so it applies to any pool type for
			// non-statistics tables.
			if (m_singleInserts) {
				slh = new SAXInsertLoadHandler(conn, m_commitLength, table, m_ignoreDups, m_ignoreForeign, m_jobHistory, m_poolName);
			} else if (dbmsType.equals("oracle")) {
				slh =  new SAXBatchLoadHandler(conn, m_commitLength, table, m_ignoreDups, m_ignoreForeign, m_jobHistory, m_poolName);
			} else if (dbmsType.equals("mssql")) {
				// mssql batch loads always pass false for ignore-duplicates.
				slh =  new SAXBatchLoadHandler(conn, m_commitLength, table, false, m_ignoreForeign, m_jobHistory, m_poolName);			
			} else {
				throw new InfraException(null, 
						log.getMSGTranslation("2050077", 
								null, new Object[]{table.getTableType(), dbmsType}));
			}
		}
		return slh;
	}
	
	
	
	/**
	 * generic handler for the exceptions that can be thrown in the load handler. The
	 * function marks the load as failed; when continuing on error it logs the
	 * exception and skips to the next rowset, otherwise it throws a
	 * <code>SAXException</code>.
	 */
	protected void handleException( Throwable se ) throws SAXException
	{
		// Plain text first, so a message still exists if building the stack trace fails.
		String exceptionMsg = se.toString();
		try {

			// Statistics loaders hold a prepared statement that is closed before the rollback.
			if (m_handler!=null) {
				if (m_handler instanceof SAXStatisticsBatchLoaderHandler)
					((SAXStatisticsBatchLoaderHandler)m_handler).closePreparedStatement();
			}
			
			//clear data in LoadController 
			m_lc.removeEntry(Integer.toString(hashCode()));

			StringWriter sw = new StringWriter();
			PrintWriter print = new PrintWriter(sw);
			if( se instanceof PssInternalException) {
				((PssInternalException)se).printMessageStackTrace(print);
			} else {
				se.printStackTrace(print);
			}
			exceptionMsg = sw.toString();
			
			// Discards the uncommitted rows of the failed rowset.
			if (m_conn != null)
				m_conn.rollback();

			int instanceId = 0;
			if (m_handler!=null) {
				if (m_handler instanceof SAXStatisticsBatchLoaderHandler) {
					instanceId = ((SAXStatisticsBatchLoaderHandler)m_handler).getInstanceId();
					if (null != m_jobHistory) {
						m_jobHistory.setInstanceId(instanceId);
					}
					
					//free shared object
					m_handler.getPartitionLockManagerHolder().releaseShare();
				}
			}

			// update loaded files
			updateLoadedFilesFailed(exceptionMsg);

			// update job history to finished with errors
			if (null != m_jobHistory) {
				m_jobHistory.updateJobFailed(exceptionMsg);
			} else {
				// Without a job history for the rowset, a new failed entry is created so the error
				// is still recorded.
				JobHistory errorJH = m_jobGroup.getNewJobHistory(m_instanceCode, (m_tableName != null)? m_tableName: "N/A", "LOAD");
				errorJH.updateJobFailed(exceptionMsg);	 
			}
			
		} catch (Exception sqlE) {	
			// Failures while recording the error are only logged, so the original error still
			// decides what happens next.
			log.info("2050037", sqlE.getMessage(), new Object[]{sqlE.getMessage()}, sqlE);
		}

		//update LoadError object
		updateLoaderError(se);

		if (m_continueOnError) {
			// Skipping makes the parser ignore the rest of this rowset; its end tag then closes
			// the loader.
			m_skipToNextRowset = true;
			
			int currInst = (getLastInstanceId() == 0 || getLastInstanceId() == -1)? m_instanceCode : getLastInstanceId();
			// The row number is only reported when the error occurred on a row element.
			String rowNum = (getCurrentElement() == "row")? " on row " + getCurrentRowNo(): "";
			log.log(Level.SEVERE, "2050067" , null, 
					new Object[]{new Integer(m_jobGroup.getAlarmId()), getCurrentTableName(), getCurrentElement(),
							new Integer(getCurrentRowsetNo()), rowNum, new Integer(currInst), "Continuing to next rowset"}, 
					new Object[]{se}, null, null, null, currInst, null, false);
		} else {
			// Rolls back and frees the connection before the parse is aborted.
			closeHandler();
			if( se instanceof SAXException )
			{
				throw (SAXException)se;
			} else if( se instanceof Exception )
			{
				throw new SAXException(log.getMSGTranslation("2050078", null, new Object[] {exceptionMsg}), (Exception) se);
			} else
			{
				// SAXException wraps only Exception, so Errors and other throwables are wrapped in
				// one first.
				throw new SAXException(log.getMSGTranslation("2050078", null, new Object[] {exceptionMsg}), new Exception(se));
			}
		}
	}
	
	/**
	 * updates <code>LoaderError</code> when exception is caught.
	 * 
	 * @param se exception caught
	 */	
	protected void updateLoaderError(Throwable se) {
		// update LoadError object
		if (null == m_loadError) {
			// Covers failures before any rowset created its LoaderError, such as a broken header.
			m_loadError = new LoaderError(m_tableName, false, se, null);
			m_loadResult.add(m_loadError);
		}
		m_loadError.setEndedOK(false);
		m_loadError.setException(se);
	}

	/**
	 * updates <code>LoadedFiles</code> when exception is caught.
	 * 
	 * @param exceptionMsg message included in the exception caught
	 */	
	protected void updateLoadedFilesFailed(String exceptionMsg) {
		if (m_rowsetName!=null) {
			LoadedFiles lf;
			try {
				lf = new LoadedFiles(m_instanceCode, m_productCode, m_technology, m_serverName);
				lf.updateFileFailed(m_rowsetName, exceptionMsg);
			} catch (Exception e) {
				// ignored
			}
		}		
	}
	
	/**
	 * returns the instance id of the current statistics load handler,
	 * or 0 when the current handler is not a statistics load handler.
	 * It is meant to be called after an exception has been caught.
	 */
	public int getLastInstanceId() {
		// Callers treat 0 and -1 as unknown and fall back to the configured instance code.
		if (m_handler!=null) {
			if (m_handler instanceof SAXStatisticsBatchLoaderHandler) {
				return ((SAXStatisticsBatchLoaderHandler)m_handler).getInstanceId();
			}
		}
		return 0;
	}
	
	public String getLastRowsetName() {
		return m_rowsetName;
	}
	
	void updateLoadFailed(String errMsg) {
		try {
			// Removes the controller entry and marks the job failed; errors here are swallowed.
			m_lc.removeEntry(Integer.toString(hashCode()));
			if (m_jobHistory!=null)
				m_jobHistory.updateJobFailed(errMsg);
		} catch (Exception ex) {
		}		
	}
	
	public void fatalError(SAXParseException e)
	throws SAXException {
		log.log(Level.WARNING,"In the fatalError " + e.getMessage());
		// Parser fatal errors get the same rollback, bookkeeping and skip-or-abort handling as
		// load errors.
		handleException( e );
	}
	
	public void releaseLocks()
	{
		// Only statistics loaders hold partition locks; both the share and exclusive locks are
		// released.
		if (m_handler!=null) {
			if (m_handler instanceof SAXStatisticsBatchLoaderHandler) {
				m_handler.getPartitionLockManagerHolder().releaseShareAndExclusive();
			}
		}
	}
}
