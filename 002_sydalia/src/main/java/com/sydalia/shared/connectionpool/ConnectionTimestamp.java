package com.sydalia.shared.connectionpool;

import com.ibm.db2.jcc.DB2Connection;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.jdom.Element;

/**
 * This object enables the implementation of the connection timestamp
 * by wrapping the select connection by the pool, in order to enable the
 * timestamp attain.
 */
public class ConnectionTimestamp implements Connection{

		/** Number minuets to keep free Connection */
		private int m_freeMinuetsToKeep = 15;

		/** Connection to work on */
		private Connection m_conn = null;
		/** Time interval to logoff idle connection */
		private int m_checkTime = -1;
		/**
		 * Values from the first constructor that resetFlags restores when the connection goes back
		 * to the pool.
		 */
		private int originalCheckTime = -1;
		private int originalKeepAlive = 1;
		/** 
		 * Time expressing last time the connection was used.
		 * The lastUsed is a currentMillis value.
		 */
		private long lastUsed;
		/** Time the connection was set free */
		private Date freeTime = null;
		/** Name of the owner using the connection */
		private String m_usingConnection = null;
		/** Pool Name to which the connection belongs */
		private String m_poolName = null;
		/** Is connection available */
		private boolean m_isAvailible = true;
		/** Is the connection should perform the pres commands */
		private boolean m_activatePres = false;
		/** Type 0 is no keepAlive, 1 is for check alive 2 is for update module */
		private int m_keepAlive = 1;
		
		/** Contains the presComnander */
		private SyntaxParser parser = null;
		/** Contains registration fail error message */
		private String parserError = null;
		/** the pool type **/
		private String m_poolType = null;
		/** the pool version **/
		private String m_poolVersion = null;
		/** flag if AutoCommit was changed **/
		private boolean wasAutoCommitChanged = false;
		/** flag if Isolation was changed **/
		private boolean wasIsolationChanged = false;
		/** flag if ReadOnly was changed **/
		private boolean wasReadOnlyChanged = false;
		/** Is the connection should work in readonly mode */
		private boolean m_readOnly = false;
		
		//------------------------------timeout-----------------
		/** is the pools using Partitions **/
		private boolean m_isUsingPartitions;

		/** the session id, to be used by timeout **/
		private int m_sessionId = 0;
		
		/** Connection timeout, in ms **/
		private long m_timeout = 0;
		/** Timeout start time **/
		private Date m_startTimeout = null;
		
		/**
		 * Set once a session timeout has been configured; it controls startTimeout and prevents
		 * setConnectionTimeOut from running twice.
		 */
		private boolean m_hasTimeoutDef = false;		

		/**
		 * Oracle-only query for the current session's sid.
		 */
		private static final String GET_SESSION_ID = "SELECT sid FROM v$session WHERE audsid = " +
		"sys_context('userenv','sessionid')";

		/** Log of the connection pool operation */
		protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool", null, "IN", "INBA",
				null, null, false, null);


	/**
	 * Implementing constructor
	 * @param	conn	Connection to implement
	 * @param	poolName	Name of the pool belongs to
	 * @param	checkTime	Hours until the timeStamp end it self
	 * @param	freeMinuetsToKeep	Minuets to keepAlive the connection
	 * @param	usingConnection	Username to which the connection belongs to 
	 */
	public ConnectionTimestamp(Connection conn, String poolName, 
			int checkTime, int freeMinuetsToKeep, String usingConnection,
			int keepAlive, boolean startTimeout)	{
		
		m_conn = conn;
		m_poolName = poolName;
		m_checkTime = checkTime;
		originalCheckTime = checkTime;
		m_freeMinuetsToKeep = freeMinuetsToKeep;
		m_usingConnection = usingConnection;
		m_keepAlive = keepAlive;
		originalKeepAlive = keepAlive;
		
		// Any failure here, including a pool lookup failure, leaves parser null and stores the
		// message in parserError. Pool type, version and partitions may then stay unset, and
		// checkIsAlive and updateActionModule will throw NullPointerException on m_poolType.
		try {
			this.parser = new SyntaxParser();
			ConnectionManager cm = ConnectionManager.getInstance();
			m_poolType = cm.getPoolType(poolName);
			m_poolVersion = cm.getPoolVersion(poolName);
			m_isUsingPartitions = cm.isUsingPartitions(poolName, conn);
		} catch (Exception e) {
			// must not stop the connection pool for this!
			this.parser = null;
			parserError = e.getMessage();
		}
		// Starts the clock only if m_hasTimeoutDef is already set, which is never true in a newly
		// built object, so this call has no effect here.
		if (startTimeout) {
			startTimeout();
		}
	}

	/**
	 * Implementing constructor
	 * @param	conn	Connection to implement
	 * @param	poolType	the pool type
	 * @param	poolVersion	the pool version
	 * @param	isUsingPartitions	is the pool using partitions
	 * @param	checkTime	Hours until the timeStamp end it self
	 * @param	freeMinuetsToKeep	Minuets to keepAlive the connection
	 * @param	usingConnection	Username to which the connection belongs to 
	 */
	public ConnectionTimestamp(Connection conn, String poolType, String poolVersion,
			boolean isUsingPartitions, int checkTime, int freeMinuetsToKeep,
			String usingConnection, boolean doKeepAlive, boolean startTimeout) {

		m_conn = conn;
		m_checkTime = checkTime;
		originalCheckTime = checkTime;
		m_freeMinuetsToKeep = freeMinuetsToKeep;
		m_usingConnection = usingConnection;
		originalKeepAlive = doKeepAlive ? 1 : 0;
		m_keepAlive = originalKeepAlive;
		m_poolType = poolType;
		m_poolVersion = poolVersion;
		m_isUsingPartitions = isUsingPartitions;

		// originalCheckTime and originalKeepAlive hold the values given here, and resetFlags
		// restores them.
		try {
			this.parser = new SyntaxParser();
		} catch (Exception e) {
			// must not stop the connection pool for this!
			this.parser = null;
			parserError = e.getMessage();
		}
		if (startTimeout) {
			startTimeout();
		}

	}
	/**
	 * Sets the type-mapping of the targeted connection
	 * @param   map   Type-map containing map between SQL types and java classes
	 */
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.setTypeMap(map);
	}

	/**
	 * Retrives Type-mapping of the targeted connection
	 * @return m_conn   Type-map containing map between SQL types and java classes
	 */
	public Map<String, Class<?>> getTypeMap() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getTypeMap();
	}

	/**
	 * Returns a CallableStatement with pres commands executed
	 * @return    Statement A CallableStatement with the execution of the pres
	 */
	public CallableStatement prepareCall(
			String sql,
			int resultSetType,
			int resultSetConcurrency) throws SQLException {

		lastUsed = System.currentTimeMillis();
		String sqlText = sql;
		
		if (m_activatePres) {
			// execute the pres prepareCall statement  
			try {
				sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
				throw new SQLException(parserError, sql);
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), sql);
			}
		}
		return m_conn.prepareCall(sqlText, resultSetType, resultSetConcurrency);
	}

	/**
	 * Returns a PreparedStatement with pres commands executed
	 * <p><b>Return</b>    Statement A PreparedStatement with the execution of the pres
	 */
	public PreparedStatement prepareStatement(
			String sql,
			int resultSetType,
			int resultSetConcurrency) throws SQLException {

		lastUsed = System.currentTimeMillis();
		String sqlText = sql;
		
		if (m_activatePres) {
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		// When read-only mode is on, the statement is wrapped; pres substitution has already been
		// applied to the SQL text.
		PreparedStatement pstmt = m_conn.prepareStatement(sqlText, resultSetType, resultSetConcurrency);
		if (this.m_readOnly) {
			return new ReadOnlyPreparedStatement(pstmt);
		}
		else {
			return pstmt;
		}
	}

	/**
	 * Returns a Statement with pres commands executed
	 * <p><b>Return</b>    Statement A Statement with the execution of the pres
	 */
	public java.sql.Statement createStatement(
			int resultSetType,
			int resultSetConcurrency) throws SQLException {
		lastUsed = System.currentTimeMillis();
		Statement state = m_conn.createStatement(resultSetType, resultSetConcurrency);
		
		// StatementPres receives the read-only flag itself, so ReadOnlyStatement is used only when
		// pres is off.
		if (m_activatePres) {
			return new StatementPres(state, this.m_activatePres, m_poolType, m_poolVersion,
					parser, this.parserError, this.m_readOnly);
		}
		else if (this.m_readOnly) {
			return new ReadOnlyStatement(state);
		}
		else {
			return state;
		}
	}

	/**
	 * Clears all warnings reported for the connection and all the objects created from it
	 */
	public void clearWarnings() throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.clearWarnings();
	}

	/**
	 * Sets the transaction isolation level and marks it as changed
	 */
	public void setTransactionIsolation(int level) throws SQLException {

		lastUsed = System.currentTimeMillis();
		wasIsolationChanged = true;
		m_conn.setTransactionIsolation(level);
	}

	/**
	 * Sets the current catalog name
	 */
	public void setCatalog(String catalog) throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.setCatalog(catalog);
	}

	/**
	 * Sets the read only mode of the underlying connection and marks it as changed
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {

		lastUsed = System.currentTimeMillis();
		wasReadOnlyChanged = true;
		m_conn.setReadOnly(readOnly);
	}

	/**
	 * Retrieves the meta data of the underlying connection
	 */
	public DatabaseMetaData getMetaData() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getMetaData();
	}

	/** 
	 * Immediately releases a Connection's database and JDBC resources.
	 */
	public void close() throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.close();
	}

	/**
	 * Undoes all changes made in the current transaction
	 */
	public void rollback() throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.rollback();
	}

	/**
	 * Undoes all changes made after the given savepoint
	 */
	public void rollback(Savepoint savepoint) throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.rollback(savepoint);
	}

	/**
	 * Removes the given savepoint from the current transaction
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.releaseSavepoint(savepoint);
	}

	/**
	 * Sets the holdability of the result sets created by this connection
	 */
	public void setHoldability(int holdability) throws SQLException {

		lastUsed = System.currentTimeMillis();
		m_conn.setHoldability(holdability);
	}

	/**
	 * Retrieves the holdability of the result sets created by this connection
	 */
	public int getHoldability() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getHoldability();
	}

	/**
	 * Creates an unnamed savepoint in the current transaction
	 */
	public Savepoint setSavepoint() throws SQLException {
		// Unlike the other delegating methods, savepoint creation does not refresh lastUsed.
		return m_conn.setSavepoint();
	}

	/**
	 * Creates a savepoint with the given name in the current transaction
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		return m_conn.setSavepoint(name);
	}

	/**
	 * Returns a PreparedStatement with pres{}, returning the given columns.
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {

		lastUsed = System.currentTimeMillis();
		
		String sqlText = sql;
		if (m_activatePres) {
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		PreparedStatement pstmt = m_conn.prepareStatement(sqlText, columnNames);
		if (this.m_readOnly) {
			return new ReadOnlyPreparedStatement(pstmt);
		}
		else {
			return pstmt;
		}
	}

	/**
	 * Returns a PreparedStatement with pres{}, returning the given column indexes.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {

		lastUsed = System.currentTimeMillis();
		
		String sqlText = sql;
		if (m_activatePres) {
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		PreparedStatement pstmt = m_conn.prepareStatement(sqlText, columnIndexes);
		if (this.m_readOnly) {
			return new ReadOnlyPreparedStatement(pstmt);
		}
		else {
			return pstmt;
		}
	}

	/**
	 * Returns a PreparedStatement with pres{}, using the given type, concurrency and holdability.
	 */
	public PreparedStatement prepareStatement(
			String sql,
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {

		lastUsed = System.currentTimeMillis();
		
		String sqlText = sql;
		if (m_activatePres) {
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		PreparedStatement pstmt = m_conn.prepareStatement(sqlText, resultSetType, resultSetConcurrency,
				resultSetHoldability);
		if (this.m_readOnly) {
			return new ReadOnlyPreparedStatement(pstmt);
		}
		else {
			return pstmt;
		}
	}

	/**
	 * Returns a PreparedStatement with pres{}, using the given auto-generated keys flag.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {

		lastUsed = System.currentTimeMillis();
		
		String sqlText = sql;
		if (m_activatePres) {
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		PreparedStatement pstmt = m_conn.prepareStatement(sqlText, autoGeneratedKeys);
		if (this.m_readOnly) {
			return new ReadOnlyPreparedStatement(pstmt);
		}
		else {
			return pstmt;
		}
	}

	/**
	 * Returns a CallableStatement with pres{}, using the given type, concurrency and holdability.
	 */
	public CallableStatement prepareCall(
			String sql,
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {

		lastUsed = System.currentTimeMillis();
		String sqlText = sql;
		
		if (m_activatePres) {
			// execute the pres prepareCall statement  
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		return m_conn.prepareCall(sqlText, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Returns a Statement using the given type, concurrency and holdability
	 */
	public Statement createStatement(
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		lastUsed = System.currentTimeMillis();
		Statement state = m_conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		
		if (m_activatePres) {
		    return new StatementPres(state, this.m_activatePres, m_poolType, m_poolVersion,
		    parser, this.parserError, this.m_readOnly);
		}
		else if (this.m_readOnly) {
		    return new ReadOnlyStatement(state);
		}
		else {
		    return state;
		}
	}

	/**
	 * Makes all changes made since the previous commit/rollback permanent and releases any database 
	 * locks currently held by the Connection.
	 */
	public void commit() throws SQLException {

		// Commit is skipped in auto-commit mode, and lastUsed is refreshed only after a commit
		// succeeds.
		if (!m_conn.getAutoCommit()) {
			m_conn.commit();
			lastUsed = System.currentTimeMillis();
		}
	}

	/**
	 * Retrieves the current auto-commit mode for this connection
	 * <p><b>Return</b>    boolean  True if it is set to auto-commit, false otherwise
	 */
	public boolean getAutoCommit() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getAutoCommit();
	}

	/**
	 * Sets the auto-commit mode, only touching the connection if the mode differs.
	 * Turning auto-commit off marks it as changed.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {

		lastUsed = System.currentTimeMillis();
		// The changed flag follows the requested mode, not whether the mode actually changed:
		// requesting true clears the flag even if it was false before.
		if (!autoCommit) {
			wasAutoCommitChanged = true;
		}
		else {
			wasAutoCommitChanged = false;
		}
		boolean aCommit = m_conn.getAutoCommit();
		// The driver is called only when the mode differs, since under JDBC rules switching
		// auto-commit during a transaction commits it.
		if (aCommit != autoCommit) {
			m_conn.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Retrieves the current catalog name.
	 */
	public String getCatalog() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getCatalog();
	}

	/**
	 * Retrieves the current transaction isolation level
	 */
	public int getTransactionIsolation() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getTransactionIsolation();
	}

	/**
	 * Retrieves the first warning reported by calls on this Connection
	 */
	public SQLWarning getWarnings() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.getWarnings();
	}

	/**
	 * Returns true if this Connection object is closed by the user; otherwise false
	 */
	public boolean isClosed() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.isClosed();
	}

	/**
	 * Returns true if this Connection object is set to read only
	 */
	public boolean isReadOnly() throws SQLException {

		lastUsed = System.currentTimeMillis();
		return m_conn.isReadOnly();
	}

	/**
	 * Converts the given SQL statement into the system's native SQL grammar
	 */
	public String nativeSQL(String sql) throws SQLException {

		lastUsed = System.currentTimeMillis();
		String sqlText = sql;
		if (m_activatePres){
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		return m_conn.nativeSQL(sqlText);
    	
	}

	/**
	 * Returns a CallableStatement with pres{}.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {

		lastUsed = System.currentTimeMillis();
		String sqlText = sql;
		
		if (m_activatePres) {
			// execute the pres prepareCall statement  
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		return m_conn.prepareCall(sqlText);
	}

	/**
	 * Returns a prepareStatement with pres{}.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {

		lastUsed = System.currentTimeMillis();
		
		String sqlText = sql;
		if (m_activatePres) {
			// substitute the pres commands in the statement
			try {
			    sqlText = parser.substitutePresCommands(sql, m_poolType, m_poolVersion);
			} catch (NullPointerException npe) {
			    throw new SQLException(parserError, sql);
			} catch (Exception e) {
			    throw new SQLException(e.getMessage(), sql);
			}
		}
		PreparedStatement pstmt = m_conn.prepareStatement(sqlText);
		if (this.m_readOnly) {
			return new ReadOnlyPreparedStatement(pstmt);
		}
		else {
			return pstmt;
		}
	}

	/**
	 * Creates a Statement object for sending SQL statements to the database
	 */
	public Statement createStatement() throws SQLException {
		lastUsed = System.currentTimeMillis();
		Statement state = m_conn.createStatement();
		
		if (m_activatePres) {
		    return new StatementPres(state, this.m_activatePres, m_poolType, m_poolVersion,
		    parser, this.parserError, this.m_readOnly);
		}
		else if (this.m_readOnly) {
		    return new ReadOnlyStatement(state);
		}
		else {
		    return state;
		}
	}

	/**
	 * Return the state of a certain connection, if it's over due, or still Ok...
	 * 
	 * @return     Boolean   true if the connection is dead or 
	 * 					  false if it is alive
	 */
	public boolean isConnectionOverDue() {
			
			//means that this feature is minimized
			if (m_checkTime < 1)
				return false;
			
			// m_checkTime is in hours, so 2 gives 2 * 3600 * 1000 = 7,200,000 ms after lastUsed.
			// The product is int arithmetic and overflows once m_checkTime exceeds 596.
			if (System.currentTimeMillis() > (this.lastUsed + (m_checkTime * 3600 * 1000))) {
				return true;
			} else{
				return false;
			}
	}
	
	/**
	 * Set the time the connection was set free, (meaning - put back to pool)
	 */
	protected void setFreeTime() {
		freeTime = new Date();
	}

	/**
	 * Set the time the connection was assigned to someone thus used
	 */
	protected void setLastUsed() {
		lastUsed = System.currentTimeMillis();
	}

	/**
	 * Set a name of a new owner
	 */
	public void setUsingConnection(String usingConnection) {
		m_usingConnection = usingConnection;
	}
	
	/**
	 * Returns the minuets until this free connection
	 * will be released by the pool
	 */
	public int getTimeToReleaseFreeConnection() {
		
		// Whole minutes since setFreeTime, subtracted from the keep time and clamped at 0. With 15
		// minutes to keep and 4.9 minutes free, integer division gives 4 and the result is 11.
		// freeTime is null until setFreeTime is called, and then this throws NullPointerException.
		if ((m_freeMinuetsToKeep - (int) (((new Date()).getTime() - freeTime.getTime()) / 60000L)) < 0)
			return 0;
		else
			return m_freeMinuetsToKeep - (int) (((new Date()).getTime() - freeTime.getTime()) / 60000L);
	}

	/**
	 * Returns the last used time
	 */
	public long getLastUsed() {
		return lastUsed;
	}

	/**
	 * Returns the using connection
	 */
	public String getUsingConnection() {
		return m_usingConnection;
	}
	
	/**
	 * Returns the pool name
	 */
	public String getPoolName() {
		return this.m_poolName;
	}

	/**
	 * Set the availability of this connection
	 */
	public void setIsAvailible(boolean isAvailible) {
		
		this.m_isAvailible = isAvailible;
	}

	/**
	 * Check if availible
	 */
	public boolean isAvailible() {

		return m_isAvailible;
	}
	/**
	 * Set the activation of the presCommander
	 */
	public void setActivatePres(boolean activatePres) {

		this.m_activatePres = activatePres;
	}
	/**
	 * Set the activation of the readOnly connection
	 * @param readOnly is the connection should be in readOnly mode
	 */
	public void setReadOnlyConnection(boolean readOnly) {

		this.m_readOnly = readOnly;
	}
	/**
	 * 
	 * @return true if the connection is in readOnly mode
	 */
	public boolean getReadOnlyConnection() {

		return this.m_readOnly;
	}

	/**
	set the value of a check time
	 */
	public void setCheckTime(int checkTime) {
		// Stores one hour more than requested, so setCheckTime(2) makes the connection overdue
		// only after 3 hours; resetFlags restores the value given to the first constructor.
		m_checkTime = checkTime + 1;
	}

	/**
	 * Set the type of Keep Alive requested. 
	 * @param keepAlive
	 */
	public void setKeepAlive(int keepAlive) {
		this.m_keepAlive = keepAlive;
	}

	/**
	 * Returns the state of a certain connection, still alive...
	 * If definition for this function is that the connection is using trivial SQL
	 */
	public boolean isAlive() {

		// Mode 1 runs a trivial query, mode 2 tags the session with module and action names, and
		// any other value reports alive without touching the database.
		if (m_keepAlive == 1){
			return this.checkIsAlive();
		}
		else if (m_keepAlive == 2) {
			return this.updateActionModule();
		}
		else {
			return true;
		}
	}
	/**
	 * Check that the connection still alive.
	 * @return boolean if the connection is alive
	 */
	public boolean checkIsAlive() {
		Statement stmt = null;
		try {
			stmt = m_conn.createStatement();
			// The probe is limited to 90 seconds. Pool types other than mssql, oracle and udb run
			// no query and are reported alive.
			stmt.setQueryTimeout(90);
			
			if (this.m_poolType.equals("mssql"))
			    stmt.execute("SELECT 1");
			else if (this.m_poolType.equals("oracle"))
			    stmt.execute("SELECT 1 FROM DUAL");
			    else if (this.m_poolType.equals("udb"))
			    	stmt.execute("SELECT 1 FROM SYSDUMMY");
			stmt.close();
		}
		catch (Throwable e) {
			this.closeStatement(stmt);
			return false;
		}
		return true;
	}

	/**
	 *  perform an action in order to signal that the connection is alive 
	 */
	private boolean updateActionModule() {
		Statement stmt = null;
		PreparedStatement pstmt = null;
		try {
			// The thread group name becomes the module and the thread name the action, so the
			// session shows which worker holds the connection.
			String module = Thread.currentThread().getThreadGroup().getName();
			String action = Thread.currentThread().getName();
			if (this.m_poolType.equals("mssql")) {
				stmt = m_conn.createStatement();
				// quotes in the names are doubled to keep the literal intact
				stmt.execute(
					new StringBuffer("begin ")
									.append( "DECLARE @BinVar varbinary(128) ")
									.append("SET @BinVar = CAST( '")
									.append(module.replace("'", "''"))
									.append(",")
									.append(action.replace("'", "''"))
									.append(",,' AS varbinary(128) ) ")
									.append("SET CONTEXT_INFO @BinVar ")
									.append("end")
									.toString());
				stmt.close();				
			}
			else if (this.m_poolType.equals("oracle")) {
				pstmt = m_conn.prepareStatement("begin dbms_application_info.set_module(?,?); end;");
				pstmt.setString(1, module);
				pstmt.setString(2, action);
				pstmt.execute();
				pstmt.close();
			}
			else if (this.m_poolType.equals("udb")) {
				DB2Connection conn = null;
				try {
					// in order to create setDB2ClientApplicationInformation and
					// setDB2ClientAccountingInformation methods, we'll cast the available con to DB2Connection
					conn = (DB2Connection) this.m_conn;
				}
				catch (Exception exp) {
					throw new SQLException(exp.getMessage());
				}
				conn.setDB2ClientApplicationInformation(module);
				conn.setDB2ClientAccountingInformation(action);
			}
		}
		catch (SQLException sqlE) {
			this.closeStatement(stmt);
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (SQLException ex) {}
			}
			return false;
		}
		return true;
	}


	/**
	 * Returns the pool is case sensetive
	 */
	public boolean isCaseSensetive() throws Exception {

		// The registry value is read first. Any failure, including a missing child element, falls
		// back to probing the database and writing the result back to the registry.
		try {
			RegistryRequestBuilder rrb = new RegistryRequestBuilder();
			String poolCase = new StringBuffer().append("registry/connection-pools/jdbc/pools/")
												.append(this.m_poolName)
												.append("/")
												.append("case-sensitive")
												.toString();

			rrb.addGet(3, poolCase);
			RegistryResponseHandler rh;
			rh  = rrb.sendRequestToFocal();
			Element cs = rh.getResponse(3);
			String caseSensitive = cs.getChild("case-sensitive").getText();
			
			// Every value other than exactly "NO" means case sensitive.
			if (!caseSensitive.equals("NO"))
				return true;
			else
				return false;
		}
		catch (Exception e) {
			ResultSet rs = null;
			Statement stmt = null;
			try {
				stmt = m_conn.createStatement();
				stmt.setQueryTimeout(90);
				
				if (this.m_poolType.equals("mssql"))
				    rs = stmt.executeQuery("SELECT 1 as a WHERE 'a' = 'A'");
				else if (this.m_poolType.equals("oracle"))
				    rs = stmt.executeQuery("SELECT 1 as a FROM DUAL WHERE 'a' = 'A'");
				else if (this.m_poolType.equals("udb"))
					rs = stmt.executeQuery("SELECT 1 as a FROM SYSDUMMY WHERE 'a' = 'A'");
				else
					throw new Exception("Pool type is not valid.");
				
				// A row means 'a' = 'A' matched, so comparisons ignore case. Registry gets "NO",
				// and false is returned.
				boolean res = rs.next();

				// close the statements
				rs.close();
				stmt.close();
				// write the case sensitivity to the registry
			
				String isCase = res ? "NO" : "YES";
				RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);
				rrb.addSet(
					0,
					new StringBuffer().append("registry/connection-pools/jdbc/pools/")
					.append(this.m_poolName)
					.append("/")
					.append("case-sensitive")
					.toString(),
				isCase);
			
			try {
					rrb.sendRequestToFocal();
				} catch (PssInternalException re) {
					// A registry write failure is thrown after the statement is closed; closing it
					// again in the outer catch does no harm.
					throw new ConnectionPoolException("ERROR updating the pool in registry", re);
				}
				return !res;
			}
			catch (Exception exp) {
				this.closeStatement(stmt);
				throw exp;
			}
		}
	}

	/*
	 * close the given statement
	 */
	private void closeStatement(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		}
		catch (SQLException e) {}
	}

	/**
	 * reset all the flags that make the connection different from
	 * the regular connection.
	 */
	public void resetFlags() {

		// wasIsolationChanged and wasReadOnlyChanged are not cleared here; callers reset them
		// through their setters.
		wasAutoCommitChanged = false;
		m_activatePres = false;
		m_readOnly = false;
		m_isAvailible = true;
		m_checkTime = originalCheckTime;
		m_keepAlive = originalKeepAlive;
		m_sessionId = 0;
		m_timeout = 0;
		m_startTimeout = null;
		m_hasTimeoutDef = false;
	}

	/**
	 * 
	 * @return String poolType
	 */
	public String getPoolType() {
		return m_poolType;
	}

	/**
	 * @return String poolVersion
	 */
	public String getPoolVersion() {
		return m_poolVersion;
	}

	/**
	 * @return the wasIsolationChanged
	 */
	public boolean isIsolationChanged() {
		return wasIsolationChanged;
	}

	/**
	 * @return the wasReadOnlyChanged
	 */
	public boolean isReadOnlyChanged() {
		return wasReadOnlyChanged;
	}

	/**
	 * @return the wasAutoCommitChanged
	 */
	public boolean isAutoCommitChanged() {
		return wasAutoCommitChanged;
	}

	/**
	 * 
	 * @return the m_isUsingPartitions
	 */
	public boolean isUsingPartitions() {
		return m_isUsingPartitions;
	}

	/**
	 * @param isolationChanged the wasIsolationChanged to set
	 */
	public void setIsolationChanged(boolean isolationChanged) {
		wasIsolationChanged = isolationChanged;
	}

	/**
	 * @param readOnlyChanged the wasReadOnlyChanged to set
	 */
	public void setReadOnlyChanged(boolean readOnlyChanged) {
		wasReadOnlyChanged = readOnlyChanged;
	}

	/**
	 * @param autoCommitChanged the wasAutoCommitChanged to set
	 */
	public void setAutoCommitChanged(boolean autoCommitChanged) {
		wasAutoCommitChanged = autoCommitChanged;

	}

	/**
	 * Returns the underlining connection.
	 * @return the underlining connection
	 */
	public Connection getConnection() {
		return this.m_conn;
	}

	/**
	* Set the the timeout for the connection and read its session id.
	* @param timeout - the connection timeout, in ms.
	 */
	public void setConnectionTimeOut(long timeout) {
		// if  we already have the function and it was not changed
		// no need to perform the same operation again
		if (m_hasTimeoutDef || m_timeout == timeout) 
			return;
		
		m_timeout = timeout;
		m_hasTimeoutDef = true;
		
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Goes through this wrapper's createStatement, so while pres is active the session
			// query is wrapped by StatementPres and while read only by ReadOnlyStatement. The
			// query reads v$session, so on a non-Oracle pool it fails and only a config message is
			// logged.
			stmt = createStatement();
			rs = stmt.executeQuery(GET_SESSION_ID);
			if (rs.next()) {
				// m_sessionId stays 0 when no row is returned or the query fails, while m_timeout
				// and m_hasTimeoutDef remain set.
				m_sessionId = rs.getInt("sid");
			}
			else { 
				log.config("2050613",
				"Unable to set timeout for connection: %s.",
				new Object [] {"v$mystat is empty."});
			}
			rs.close();
		} catch (SQLException e) {
			log.config("2050613", 
				"Unable to set timeout for connection: %s.", new Object [] {e.getMessage()});
		} finally {
			// rs is closed only on the success path; closing the statement in finally also
			// releases its result set under JDBC rules.
			closeStatement(stmt);
		}
	}
	/**
	 * 
	 * @return the session id
	 */
	public int getSessionId() {
		return m_sessionId;
	}
	/**
	 * 
	 * @return the timeout time (ms)
	 */
	public long getTimeOut() {
		return m_timeout;
	}

	/**
	 * 
	 * @return true if the connection has a timeout definition
	 */
	public boolean hasTimeout() {
		return m_timeout > 0;
	}
	
	/**
	 * 
	 * @return true if the connection timout had expired.
	 */
	public boolean isConnectionTimeOut() {
		// No expiry unless a positive timeout is set and the clock was started with startTimeout.
		if (m_timeout < 1 || m_startTimeout == null){
			return false;
		}
		if ((new Date()).getTime() > 
			m_startTimeout.getTime() + m_timeout) {
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * 
	 * @return the start time.
	 */
	public Date getStartTime() {
		return m_startTimeout;
	}
	
	/**
	 * start clocking the timeout.
	 */
	public void startTimeout() {
		// Without a timeout definition the clock is not started, so startTimeout(long) stores the
		// timeout but measures nothing.
		if (m_hasTimeoutDef) 
			m_startTimeout = new Date();
	}
	
	/**
	 * start clocking the timeout.
	 * @param timeout - the timeout.
	 */
	public void startTimeout(long timeout) {
		this.m_timeout = timeout;
		startTimeout();
	}

	/**
	 * stop clocking the timeout.
	 */
	public void stopTimeout() {
		m_startTimeout = null;
	}

	/**
	 * set a flag to know if we have a timeout definition.
	 * @param hasTimeout
	 */
	public void setHasTimeoutDefinition(boolean hasTimeout) {
		this.m_hasTimeoutDef = hasTimeout;
	}
	/**
	 * Methods from this point down do not delegate to the underlying connection. They return null
	 * or false, or do nothing.
	 */
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return null;
	}
	public Blob createBlob() throws SQLException {
		return null;
	}
	public Clob createClob() throws SQLException {
		return null;
	}
	public NClob createNClob() throws SQLException {
		return null;
	}
	public SQLXML createSQLXML() throws SQLException {
		return null;
	}
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		return null;
	}
	public Properties getClientInfo() throws SQLException {
		return null;
	}
	public String getClientInfo(String name) throws SQLException {
		return null;
	}
	/**
	 * Always false, whatever the state of the underlying connection; liveness is checked through
	 * isAlive.
	 */
	public boolean isValid(int timeout) throws SQLException {
		return false;
	}
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
	}
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		
	}
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
	/**
	 * Always null, so callers cannot reach the driver connection this way; getConnection returns
	 * it.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public void setSchema(String schema) throws SQLException {
		m_conn.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return m_conn.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		m_conn.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		m_conn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return m_conn.getNetworkTimeout();
	}
}
