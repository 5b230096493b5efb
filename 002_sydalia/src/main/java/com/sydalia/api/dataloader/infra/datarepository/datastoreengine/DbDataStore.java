/*
 * A JDBC-backed data store for one table, configured by init and driven through a pooled
 * connection that each operation borrows and returns. init reads the pool, table, key and template
 * records, then builds the insert, select, update and delete SQL once from the templates' field
 * names and the key list. insert, update and delete all go through predefinedQueryExecution, which
 * binds stored-record fields and then key fields in the same order as the generated SQL. find and
 * bulk loading turn result rows into records through build, which picks a setter by each column's
 * JDBC type. Loading is a three-step sequence of startLoading, repeated getNextLoadedRecord and
 * endLoading, and these share m_con, m_stmt and m_rs between calls.
 */
package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.datarepository.SafeClose;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.Table;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

public class DbDataStore implements DataStoreEngine {

	// TODO The value here should be configurable
	protected String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Read in init and checked against the ConnectionManager there; every initCon and freeCon call
	 * uses it to pick the pool.
	 */
	protected String POOL_NAME; 	// pool name for ConnectionManager
	protected String TABLE_NAME; 	// table name 
	protected ConnectionManager m_cm; 
	/**
	 * Filled from the "name" of each "pk" entry; its order decides both the where clause built by
	 * buildPKFieldsEQValuesPlaceHolder and the bind order in populatePKValues, so the two stay
	 * aligned.
	 */
	protected String [] m_pk; 	// primary key of the table
	protected String [] m_constraint; 	// constraint of the table
	/**
	 * The field-name enumeration of this template drives the insert column list, the update set
	 * list and the bind order in populateValues, so those stay consistent only while getFieldsName
	 * returns the names in the same order each time.
	 */
	protected Record m_storedRecord; // the template record that 
																	// is stored into this repository
	protected Record m_loadedRecord; // the template record that
																	// is loaded into this repository
	protected String m_deleteSQL = null;	// full SQL statement for delete command 
	/**
	 * Built from the stored record; for fields a,b and table T it becomes "insert into T(a,b)
	 * values(?,?)".
	 */
	protected String m_insertSQL = null; // full sql statement 
													// used for command 'insert'
	protected String m_loadSQL = null; 		// full sql statement 
																	// used to load the records
																	// that are stored in DB
	protected String m_updateSQL = null;  // full sql statement 
																	 // used for command 'update'
	protected Connection m_con = null; 		// a connection to DB
	/**
	 * Holds the open cursor between startLoading and endLoading; find also assigns it while it
	 * runs.
	 */
	protected ResultSet m_rs = null; 			// to store the records
																	// returned from DB
	protected Statement m_stmt = null;
	/**
	 * Set only when "decimal-default-for-null" is configured; build then substitutes it for a NULL
	 * NUMERIC or DECIMAL column, otherwise such a column is left unset.
	 */
	protected Double m_decimalDefalutValueForNull = null;
	/**
	 * Java arrays use identity equals and hashCode, so a cached select is reused only when the
	 * same String[] instance is passed again; two arrays with equal contents get separate entries.
	 */
	protected HashMap<String[], String > loadSQLCache = new HashMap<String[], String >();
	/**
	 * When true, populateValues cuts string values to the column length taken from m_ddmlTable,
	 * which is loaded only in that case.
	 */
	protected boolean m_truncateStrings;
	protected Table m_ddmlTable;
	
	
	/**
	 * Only obtains the ConnectionManager singleton; a pool failure is rethrown wrapped in
	 * DataRepositoryException.
	 */
	public DbDataStore() throws DataRepositoryException {
		try {
			m_cm = ConnectionManager.getInstance();
		} catch (ConnectionPoolException ex) {
			m_cm = null;
			throw new DataRepositoryException(ex);
		}
	}
	
	/**
	 * init() should not do db calls!
	 */
	public void init(Conf configuration) throws Exception {
		// The pool must already be defined, or init fails before any SQL is built; no connection
		// is opened here.
		POOL_NAME = configuration.getString("pool"); //$NON-NLS-1$
		if (!m_cm.isPoolDefined(POOL_NAME)) {
			throw new DataRepositoryException(
				"DbDataRepository: pool " //$NON-NLS-1$
				+ POOL_NAME + " does not exist"); //$NON-NLS-1$
		}
		TABLE_NAME = configuration.getString("table");

		Conf recConf = configuration.getConf("stored-record");
		m_storedRecord = (Record)InstanceFactory.newInstance(recConf);
	
		try {
			// "load-record" is optional; when its configuration is missing the stored template is
			// reused, so loading reads the same columns that insert writes.
			recConf = configuration.getConf("load-record");
			m_loadedRecord = (Record)InstanceFactory.newInstance(recConf);
		} catch(ConfigurationException e) {
			m_loadedRecord = m_storedRecord;
		}
		
		m_pk =configuration.getStringArray("pk", "name");
		m_constraint = configuration.getStringArray("constraint", "name");
		
		// The value is parsed with Double.parseDouble, so a non-numeric setting makes init fail
		// with NumberFormatException.
		String decimalDefalutValueForNull = configuration.getString("decimal-default-for-null", null);
		if (decimalDefalutValueForNull != null)
			m_decimalDefalutValueForNull = Double.valueOf(Double.parseDouble(decimalDefalutValueForNull));

		m_truncateStrings = configuration.getBoolean("truncate-strings", false);
		if (m_truncateStrings)
			m_ddmlTable = DdmlFilesReader.getInstance("pw").getTable(TABLE_NAME, false);
		
		
		// All four statements are built once here from the templates and m_pk, so changes to those
		// after init are not reflected.
		buildInsertSQL();
		buildLoadSQL();
		buildUpdateSQL();
		buildDeleteSQL();
		
	}


	/**
	 * Insert binds only the stored-record values, update binds them and then the key values,
	 * delete binds only the key values; each returns the executeUpdate row count.
	 */
	public int insert(Record rec) throws DataRepositoryException {
		return predefinedQueryExecution(rec,
																		 m_insertSQL, 
																		 true,
																		 false, 
																		 "9010006"); //$NON-NLS-1$
	}

	public int update(Record rec) throws DataRepositoryException {
		return predefinedQueryExecution(rec, 
																		m_updateSQL,
																		true, 
																		true,
																		"9010007");  //$NON-NLS-1$
	}

	public int delete(Record rec) throws DataRepositoryException {
		return predefinedQueryExecution(rec, 
																		 m_deleteSQL, 
																		 false, 
																		 true, 
																		 "9010008"); //$NON-NLS-1$
	}

	/**
	 * Returns a record built from the first matching row only, or null when nothing matches; the
	 * statement, result set and connection are released in finally whatever the outcome.
	 */
	public synchronized Record find(ReadOnlyRecord record, String [] byFields)
		throws DataRepositoryException {
	
		Record rec = null;
		
		String sqlStatment = null;
		PreparedStatement stmt = null;
		try {
			initCon();
			sqlStatment = getLoadSQLWithWhere(byFields);
			stmt = m_con.prepareStatement(sqlStatment);
			// Binds the values of byFields from the given record in array order, matching the
			// where clause built from the same array.
			populateFieldsValues(sqlStatment, stmt, 1, record, byFields);
			m_rs = stmt.executeQuery();
			if(m_rs != null) {
				if(m_rs.next()) {
					rec =  build(m_rs);
				}
			}
		} catch (Exception e) {
			Logger.severe("9010010", sqlStatment);
			throw new DataRepositoryException(e);
		} finally {
			SafeClose.closeRS(m_rs);
			SafeClose.closeStatement(stmt);
			freeCon();
			m_rs = null;
			stmt = null;
		}
		
		return rec;
	}
	
	private String getLoadSQLWithWhere(String [] byFields) {
		String sql = loadSQLCache.get(byFields);
		if (sql == null) {
			sql = buildLoadSQLWithWhere(byFields);
			loadSQLCache.put(byFields, sql);
		}
		return sql;
	}
	
	/**
	 * For byFields {"id","type"}, loaded fields a,b and table T this gives "select a,b from T
	 * where id= ? AND type= ?".
	 */
	protected String buildLoadSQLWithWhere(String [] byFields) {
		StringBuffer sql = new StringBuffer("select "); //$NON-NLS-1$
		sql.append(buildFieldsName(m_loadedRecord));
		sql.append(" from "); //$NON-NLS-1$
		sql.append(TABLE_NAME);
		sql.append(" where ");  //$NON-NLS-1$
		int fieldLen = byFields.length;
		for(int i=0; i < fieldLen; i++) {
			sql.append(byFields[i]);
			sql.append("= ?"); //$NON-NLS-1$
			if(i != fieldLen -1) {
				sql.append(" AND "); //$NON-NLS-1$
			}
		}
		return sql.toString();
	}
  
	/**
	 * sync runs first so records a subclass still holds in memory are written before the table is
	 * read; the connection and cursor then stay open until endLoading.
	 */
	public synchronized void startLoading() throws DataRepositoryException {
		sync();
		try {
			initCon();
			m_stmt = m_con.createStatement();
			m_rs = m_stmt.executeQuery(m_loadSQL);
		} catch (SQLException e) {
			Logger.severe("9010005", m_loadSQL); //$NON-NLS-1$
			// The statement is closed and cleared here before endLoading, which then releases the
			// result set and the connection.
			SafeClose.closeStatement(m_stmt);
			m_stmt = null;
			endLoading();
			throw new DataRepositoryException(e);
		} catch (ConnectionPoolException e) {
			Logger.severe("9010005", m_loadSQL); //$NON-NLS-1$
			endLoading();
			throw new DataRepositoryException(e);
		}
	}
	
	/**
	 * Must follow every startLoading, including after a failure inside getNextLoadedRecord,
	 * because only this returns the loading connection to the pool.
	 */
	public synchronized void endLoading() {
		SafeClose.closeStatement(m_stmt);
		SafeClose.closeRS(m_rs);
		freeCon();
		m_rs = null;
		m_stmt = null;
	}

	/**
	 * Needs an open cursor from startLoading; returns null once the rows are exhausted, and on any
	 * error it ends loading itself, so loading must be restarted.
	 */
	public Record getNextLoadedRecord() throws DataRepositoryException {
		Record rec = null;
		try {
			if (m_rs.next()) {
				rec = build(m_rs);
			}
		} catch (DataRepositoryException e) {
			Logger.severe("9010005", m_loadSQL); //$NON-NLS-1$
			endLoading();
			throw e;
		} catch (SQLException e) {
			Logger.severe("9010005", m_loadSQL); //$NON-NLS-1$
			endLoading();
			throw new DataRepositoryException(e);
		}
		return rec;
	}
	
	/**
	 * Nothing is buffered here; BatchDbDataStore overrides this to flush its queued inserts.
	 */
	public void sync() throws DataRepositoryException {
	}
	
	/**
	 * TODO: need to check whether each field is considered as 'notnull'.
	 * TODO: if it is notnull and the value is null, we should set it to some
	 * default value: " " (space) for string type and 0 for non-string type. 
	 */	
	protected Record build(ResultSet rs) throws DataRepositoryException {
		long val;
		double doubleVal;
		Date dateVal;
		
		// A fresh record from the load template; columns not in the result set keep whatever
		// createNew gives them.
		Record retRecord = m_loadedRecord.createNew();
		
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int colNum = rsmd.getColumnCount();
			
			// get values of all the fields
			for(int idx=1; idx <= colNum; idx++) {
				int fieldType = rsmd.getColumnType(idx);
				String fieldName = rsmd.getColumnName(idx);
				// Any of the listed unhandled types aborts the whole row with an exception rather
				// than skipping that column.
				switch(fieldType) {
					case Types.BIT :
					case Types.LONGVARBINARY :
					case Types.VARBINARY :
					case Types.BINARY :
					case Types.OTHER :
					case Types.JAVA_OBJECT :
					case Types.DISTINCT :
					case Types.STRUCT :
					case Types.ARRAY :
					case Types.BLOB :
					case Types.CLOB :
					case Types.REF :
						throw new DataRepositoryException(
							"DbDaraRepository:build got an unhandled type " + fieldType); //$NON-NLS-1$

					// All integer column types, from TINYINT to BIGINT, are stored as long values.
					case Types.TINYINT:
						val = rs.getByte(idx);
						retRecord.setLongValue(fieldName, val);
						break;

					case Types.BIGINT:
						// BIGINT is read as long, so a NULL BIGINT column gives 0.
						val = rs.getLong(idx);
						retRecord.setLongValue(fieldName, val);
						break;

						// TODO How do we handle character arrays and BINARY data.
					case Types.LONGVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
						// A NULL character column becomes EMPTY_STRING instead of null.
						String str = rs.getString(idx);
						if(str != null) {
							retRecord.setStringValue(fieldName, str);
						} else {
							retRecord.setStringValue(fieldName, EMPTY_STRING );
						}
						break;

					case Types.NULL :
						break;

					// With a default of 0 configured, a NULL becomes BigDecimal 0; a NUMERIC(10,0)
					// value 42 is then stored as long 42, and a NUMERIC(10,2) value 12.50 as
					// double 12.5.
					case Types.NUMERIC:
					case Types.DECIMAL:
						BigDecimal bigDecimal = rs.getBigDecimal(idx);
						if (bigDecimal == null && m_decimalDefalutValueForNull != null)
							// NULL value returned and configured not null.
							bigDecimal = new BigDecimal(m_decimalDefalutValueForNull.doubleValue());
						if (bigDecimal == null)
							break;
						
						// The long-or-double choice follows the column's declared scale, not the
						// value, so 12.00 in a scale-2 column is still stored as a double.
						if (0 == rsmd.getScale(idx)) {
							// Long
							val = bigDecimal.longValue();
							retRecord.setLongValue(fieldName, val);
						} else {
							// Double
							doubleVal = bigDecimal.doubleValue();
							retRecord.setDoubleValue(fieldName, doubleVal);
						} 
						break;

					case Types.INTEGER:
						val = rs.getInt(idx);
						retRecord.setLongValue(fieldName, val);
						break;

					case Types.SMALLINT:
						val = rs.getShort(idx);
						retRecord.setLongValue(fieldName, val);
						break;
						
					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
						doubleVal = rs.getDouble(idx);
						retRecord.setDoubleValue(fieldName, doubleVal);
						break;

					case Types.DATE:
						dateVal = rs.getDate(idx);
						retRecord.setDateValue(fieldName, dateVal);
						break;

					case Types.TIME:
						dateVal = rs.getTime(idx);
						retRecord.setDateValue(fieldName, dateVal);
						break;

					case Types.TIMESTAMP:
						Timestamp ts = rs.getTimestamp(idx);
						if (ts == null) {
							dateVal = null;
						} else {
							long sec = ts.getTime();
							// getTime already includes milliseconds, so the nanos are not added
							// again.
							dateVal = new Date(sec);
						}
						retRecord.setDateValue(fieldName, dateVal);
						break;

					// Unlisted types are read as strings, and unlike the CHAR types a NULL is
					// stored as null here.
					default:
						str = rs.getString(idx);
						retRecord.setStringValue(fieldName, str);
						break;
					}
			}
		} catch (SQLException ex) {
			throw new DataRepositoryException(ex);
		}
		
		return retRecord;
	}

	/**
	 * populate the column values carried by the given record.
	 * @param sqlStatment	the full SQL statement from which the prepared
	 * 		statement is created
	 * @param stmt	the prepared statment
	 * @param paramStart specify the position in the prepared statement 
	 * 		which will be set at first. In general, it is 1 which means
	 * 		the SQL statement is expected to carried all the values
	 * 		of 	the records. In some cases, the SQL statement may only
	 * 		have the values of parts of the column values
	 * 		(e.g.,  the SQL commands like "update books where
	 * 		title = ? and isbn=" contains column constraints as well
	 * 		as other updated values.)
	 * @param rec
	 * @return the position in the prepared statement following the last set param
	 * @throws SQLException  
	 */
	protected int populateValues(String sqlStatment, PreparedStatement stmt, 
		int paramStart, ReadOnlyRecord rec) throws SQLException {
		// Collects the bound values only for the fine-level trace written at the end.
		StringBuffer sqlStatmentForDebug = new StringBuffer("(");
		boolean firstElement = true;
		// Walks the stored template's field names, not the given record's, so the binding order
		// always matches the insert column list and the update set list.
		Enumeration<String> en = m_storedRecord.getFieldsName();
		Object val = null;
		while (en.hasMoreElements()) {
			String fieldName = en.nextElement().toString();
			val = rec.getFieldValue(fieldName);
			// A Date is turned into a Timestamp with the same milliseconds so setObject keeps the
			// time of day.
			if (val instanceof Date) {
				val = new Timestamp(((Date)val).getTime());
			}
			if (m_truncateStrings && val instanceof String) {
				// With a column length of 5, "abcdefg" is bound as "abcde"; shorter strings pass
				// unchanged.
				int maxSize = m_ddmlTable.getColumn(fieldName).getDataLength();
				if (((String)val).length() > maxSize)
					val = ((String)val).substring(0, maxSize);
			}
			try {
				stmt.setObject(paramStart, val);
				
				if (firstElement)
					firstElement = false;
				else
					sqlStatmentForDebug.append(",");
				if (val instanceof String)
					sqlStatmentForDebug.append("'" + val + "'");
				else
					sqlStatmentForDebug.append(val);
			} catch (SQLException sqlEx) {
				Logger.severe("9010009", val,
					new Integer(paramStart), sqlStatment); //$NON-NLS-1$
				throw sqlEx;
			}
			paramStart++;
		}
		sqlStatmentForDebug.append(")");
		Logger.trace(LoggerContextInterface.DL_REPOSITORY, Logger.FINE, sqlStatmentForDebug);
		// Returns the next free parameter index; three fields starting at 1 return 4, which update
		// then uses as the start of the key values.
		return paramStart;
	}

	/**
	 * Binds the named fields in array order, with the same Date-to-Timestamp step as
	 * populateValues.
	 */
	protected int populateFieldsValues(String sqlStatment, PreparedStatement stmt, 
			int paramStart, ReadOnlyRecord rec, String [] fields) throws SQLException {
		
		Object val = null;
		int len = fields.length;
		
		for(int idx=0; idx < len; idx++) {
			String fn = fields[idx];
			val = rec.getFieldValue(fn);
			if(val instanceof Date) {
				val = new Timestamp(((Date)val).getTime());
			}
			try {
				stmt.setObject(paramStart, val);
			} catch (SQLException sqlEx) {
				Logger.severe("9010009", val,
					new Integer(paramStart), sqlStatment); //$NON-NLS-1$
				throw sqlEx;
			}
			paramStart++;
		}
		return paramStart;
	}
	
	protected int populatePKValues(String sqlStatement, PreparedStatement stmt, 
		int paramStart, ReadOnlyRecord rec) throws SQLException {
		return populateFieldsValues(sqlStatement,stmt, paramStart, rec, m_pk);
	}

	protected void buildLoadSQL() {
		m_loadSQL = new StringBuffer("select ") //$NON-NLS-1$
		 .append(buildFieldsName(m_loadedRecord))
		 .append(" from ").append(TABLE_NAME) //$NON-NLS-1$
		 .toString();
	}

	protected void buildInsertSQL() {
		m_insertSQL = new StringBuffer("insert into ") //$NON-NLS-1$
		 .append(TABLE_NAME)
		 .append("(") //$NON-NLS-1$
		 .append(buildFieldsName(m_storedRecord))
		 .append(") values(") //$NON-NLS-1$
		 .append(buildValuesPlaceHolder(m_storedRecord))
		 .append(")") //$NON-NLS-1$
		 .toString();
	}	
	/**
	 * For fields a,b, key id and table T this gives "update T set a=?,b=? where id=?".
	 */
	protected void buildUpdateSQL() {
		m_updateSQL = new StringBuffer("update ") //$NON-NLS-1$
		 .append(TABLE_NAME)
		 .append(" set ")  //$NON-NLS-1$
		 .append(buildFieldsEQValuesPlaceHolder(m_storedRecord))
		 .append(" where ") //$NON-NLS-1$
		 .append(buildPKFieldsEQValuesPlaceHolder())
		 .toString();
	}
	protected void buildDeleteSQL() {
		m_deleteSQL = new StringBuffer("delete from ") //$NON-NLS-1$
		.append(TABLE_NAME)
		.append(" where ") //$NON-NLS-1$
		.append(buildPKFieldsEQValuesPlaceHolder())
		.toString();
	}

	/**
	 * Joins the names with commas; a record with no fields yields an empty string.
	 */
	protected String buildFieldsName(Record rec) {
		Enumeration<String> en = rec.getFieldsName();
		StringBuffer sb = new StringBuffer(1024);
		if(en.hasMoreElements()) {
			sb.append(en.nextElement().toString());
		}
		while (en.hasMoreElements()) {
			sb.append(",");   //$NON-NLS-1$
			sb.append(en.nextElement().toString());
		}
	
		return sb.toString();
	}	 

	protected String buildValuesPlaceHolder(Record rec) {
		Enumeration<String> en = rec.getFieldsName();
		StringBuffer sb = new StringBuffer(1024);
		if(en.hasMoreElements()) {
			sb.append("?");   //$NON-NLS-1$
			en.nextElement();
		}

		while (en.hasMoreElements()) {
			sb.append(",?");   //$NON-NLS-1$
			en.nextElement();
		}
		return sb.toString();
	}	

	protected String buildFieldsEQValuesPlaceHolder(Record rec) {
		Enumeration<String> en = rec.getFieldsName();
		StringBuffer sb = new StringBuffer(1024);
		if(en.hasMoreElements()) {
			sb.append(en.nextElement().toString());
			sb.append("=?");
		}
		while (en.hasMoreElements()) {
			sb.append(",");
			sb.append(en.nextElement().toString());
			sb.append("=?");
		}
		return sb.toString();
	}	
	 

	/**
	 * Key names are joined with " and "; for key {id,type} this gives "id=? and type=?".
	 */
	protected String buildPKFieldsEQValuesPlaceHolder() {
		StringBuffer sb = new StringBuffer(1024);
		int len = m_pk.length;
		if(len > 0) {
			sb.append(m_pk[0]);
			sb.append("=?");
		}
		for(int idx=1; idx < len; idx++) {
			sb.append(" and ");
			sb.append(m_pk[idx]);
			sb.append("=?");
		}
		return sb.toString();
	}
	
	/**
	 * Prepares the statement anew on each call; any failure is logged with errorCode and the SQL
	 * and rethrown wrapped, and the connection is returned in finally.
	 */
	protected synchronized int predefinedQueryExecution(Record rec, String sql,
		boolean populateValues, boolean populatePKValues, String errorCode)
		throws DataRepositoryException {
    
		PreparedStatement stmt = null;
		int ret = 0;
		try {
			initCon();
	    stmt = m_con.prepareStatement(sql);
	    int pos = 1;
	    if(populateValues) {
		    pos = populateValues(sql, stmt, pos, rec);
	    }
	    if(populatePKValues) {
	    	pos = populatePKValues(sql, stmt, pos, rec);
	    }
	    ret = stmt.executeUpdate();
		} catch (ConnectionPoolException e) {
			Logger.severe(errorCode, sql); //$NON-NLS-1$
			throw new DataRepositoryException(e);
		} catch (SQLException e) {
			Logger.severe(errorCode, sql); //$NON-NLS-1$
			throw new DataRepositoryException(e);
		} catch (Exception e) {
			Logger.severe(errorCode, sql); //$NON-NLS-1$
			throw new DataRepositoryException(e);
		} finally {
    	SafeClose.closeStatement(stmt);
    	freeCon();
    	stmt = null;
		}
		return ret;
	}
	
	/**
	 * Every call is paired with freeCon, which hands m_con back and clears it; subclasses such as
	 * the Derby store override both to use their own connections.
	 */
	protected synchronized void initCon() throws ConnectionPoolException {
    m_con = m_cm.getConnection(POOL_NAME);
	}
	
	protected synchronized void freeCon() {
    m_cm.freeConnection(POOL_NAME, m_con);
    m_con = null;
	}

}
