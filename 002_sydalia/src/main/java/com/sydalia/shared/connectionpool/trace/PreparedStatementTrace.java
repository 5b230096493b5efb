/*
 * Lets a JDBC prepared statement also be used through Oracle's OraclePreparedStatement interface.
 * Standard JDBC calls are served by the superclass, which is built over the statement given to the
 * constructor. The Oracle-specific methods that delegate cast the inherited m_pstmt to
 * OraclePreparedStatement on every call and pass arguments and results straight through. Because
 * that cast happens per call rather than at construction, the wrapped statement must really be an
 * Oracle statement before any of those methods runs. Paired setters and getters, such as
 * setExecuteBatch and getExecuteBatch or setRowPrefetch and getRowPrefetch, act on the same
 * underlying statement, so a value set through the wrapper is what a later read reports. The only
 * field declared here is a closed flag, raised after the superclass close succeeds and read back
 * by isClosed.
 */
package com.sydalia.shared.connectionpool.trace;

import com.sydalia.shared.connectionpool.PreparedStatementDefaultImplementation;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.jdbc.OracleParameterMetaData;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Wraps a prepared statement on top of the default implementation and
 * delegates the Oracle-specific calls to the wrapped statement.
 */
public class PreparedStatementTrace extends PreparedStatementDefaultImplementation implements OraclePreparedStatement {
	/**
	 * Starts false for every new wrapper and is raised only by close(), after the superclass close
	 * has returned normally. Because the field is private and nothing in this class sets it back
	 * to false, once true it stays true for the life of the object. It reflects this wrapper's own
	 * close call, not a query of the wrapped statement.
	 */
	private boolean m_isClosed = false;

	/**
	 * Hands the statement to the superclass and does no type check of its own. A statement that is
	 * not an OraclePreparedStatement is accepted here and fails with a ClassCastException only
	 * when one of the Oracle-specific delegating methods first casts it. For example, wrapping a
	 * plain JDBC statement and calling setExecuteBatch(10) throws at that call, while standard
	 * JDBC calls served by the superclass are not affected by this cast.
	 */
	public PreparedStatementTrace(PreparedStatement pstmt) {
		super(pstmt);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see java.sql.Statement#close()
	 */
	public void close() throws SQLException {
		// Closing the superclass comes first on purpose. If it throws SQLException, setIsClosed is
		// never reached and isClosed() keeps returning false, so a close that failed does not
		// leave the wrapper marked as closed.
		super.close();
		// Reached only when the superclass close completed without an exception, so a true flag
		// always follows a successful close of the wrapper.
		setIsClosed(true);
	}

	/**
	 * Sets the isClosed flag.
	 *
	 * @param isClosed
	 *            <code>true</code> to set it closed; <code>false</code> to set
	 *            it open.
	 */
	private void setIsClosed(boolean isClosed) {
		// Plain field write with no other effect. Since the field is private, close() is the only
		// path in this class that changes it, and it always passes true.
		m_isClosed = isClosed;
	}

	/**
	 * Has this statement been closed?
	 *
	 * @return <code>true</code> if the statement has been closed;
	 *         <code>false</code> otherwise
	 */
	public boolean isClosed() {
		// Reads the local flag and does not ask the wrapped statement. If the underlying statement
		// is closed by any path other than this wrapper's close(), this still returns false until
		// close() is called here. Once close() has succeeded it returns true for good, because the
		// flag is never cleared.
		return m_isClosed;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineParameterTypeBytes(int,
	 * int, int)
	 */
	public void defineParameterTypeBytes(int parameterIndex, int type, int maxLength) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineParameterType(parameterIndex, type, maxLength);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#defineParameterTypeChars(int, int,
	 * int)
	 */
	public void defineParameterTypeChars(int parameterIndex, int type, int maxLength) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineParameterTypeChars(parameterIndex, type, maxLength);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineParameterType(int, int,
	 * int)
	 */
	public void defineParameterType(int parameterIndex, int type, int maxLength) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineParameterType(parameterIndex, type, maxLength);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#getExecuteBatch()
	 */
	public int getExecuteBatch() {
		// Declared without a throws clause, so the only failure this wrapper itself can add is an
		// unchecked ClassCastException from the cast. The value is read from the same underlying
		// statement that setExecuteBatch writes to, so a batch size set through the wrapper is
		// what this reports.
		return ((OraclePreparedStatement) m_pstmt).getExecuteBatch();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#sendBatch()
	 */
	public int sendBatch() throws SQLException {
		// Forwards to the driver's sendBatch on the wrapped statement and returns its count
		// unchanged. Because setExecuteBatch also forwards to that statement, rows queued under
		// Oracle update batching through this wrapper are the ones this call sends.
		return ((OraclePreparedStatement) m_pstmt).sendBatch();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setARRAY(int,
	 * oracle.sql.ARRAY)
	 */
	public void setARRAY(int parameterIndex, ARRAY value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setARRAY(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBfile(int,
	 * oracle.sql.BFILE)
	 */
	public void setBfile(int parameterIndex, BFILE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBfile(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBFILE(int,
	 * oracle.sql.BFILE)
	 */
	public void setBFILE(int parameterIndex, BFILE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBFILE(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBLOB(int, oracle.sql.BLOB)
	 */
	public void setBLOB(int parameterIndex, BLOB value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBLOB(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCHAR(int, oracle.sql.CHAR)
	 */
	public void setCHAR(int parameterIndex, CHAR value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCHAR(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCLOB(int, oracle.sql.CLOB)
	 */
	public void setCLOB(int parameterIndex, CLOB value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCLOB(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCursor(int,
	 * java.sql.ResultSet)
	 */
	public void setCursor(int parameterIndex, ResultSet value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCursor(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCustomDatum(int,
	 * oracle.sql.CustomDatum)
	 */
	public void setCustomDatum(int parameterIndex, CustomDatum value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCustomDatum(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setORAData(int,
	 * oracle.sql.ORAData)
	 */
	public void setORAData(int parameterIndex, ORAData value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setORAData(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setDATE(int, oracle.sql.DATE)
	 */
	public void setDATE(int parameterIndex, DATE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setDATE(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setExecuteBatch(int)
	 */
	public void setExecuteBatch(int batch) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setExecuteBatch(batch);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setFixedCHAR(int,
	 * java.lang.String)
	 */
	public void setFixedCHAR(int parameterIndex, String value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setFixedCHAR(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNUMBER(int,
	 * oracle.sql.NUMBER)
	 */
	public void setNUMBER(int parameterIndex, NUMBER value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setNUMBER(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryFloat(int,
	 * float)
	 */
	public void setBinaryFloat(int parameterIndex, float value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryFloat(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryFloat(int,
	 * oracle.sql.BINARY_FLOAT)
	 */
	public void setBinaryFloat(int parameterIndex, BINARY_FLOAT value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryFloat(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryDouble(int,
	 * double)
	 */
	public void setBinaryDouble(int parameterIndex, double value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryDouble(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryDouble(int,
	 * oracle.sql.BINARY_DOUBLE)
	 */
	public void setBinaryDouble(int parameterIndex, BINARY_DOUBLE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryDouble(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setOPAQUE(int,
	 * oracle.sql.OPAQUE)
	 */
	public void setOPAQUE(int parameterIndex, OPAQUE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setOPAQUE(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setOracleObject(int,
	 * oracle.sql.Datum)
	 */
	public void setOracleObject(int parameterIndex, Datum value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setOracleObject(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setStructDescriptor(int,
	 * oracle.sql.StructDescriptor)
	 */
	public void setStructDescriptor(int parameterIndex, StructDescriptor value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setStructDescriptor(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRAW(int, oracle.sql.RAW)
	 */
	public void setRAW(int parameterIndex, RAW value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setRAW(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setREF(int, oracle.sql.REF)
	 */
	public void setREF(int parameterIndex, REF value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setREF(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRefType(int,
	 * oracle.sql.REF)
	 */
	public void setRefType(int parameterIndex, REF value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setRefType(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setROWID(int, oracle.sql.ROWID)
	 */
	public void setROWID(int parameterIndex, ROWID value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setROWID(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setSTRUCT(int,
	 * oracle.sql.STRUCT)
	 */
	public void setSTRUCT(int parameterIndex, STRUCT value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setSTRUCT(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTIMESTAMP(int,
	 * oracle.sql.TIMESTAMP)
	 */
	public void setTIMESTAMP(int parameterIndex, TIMESTAMP value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTIMESTAMP(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTIMESTAMPTZ(int,
	 * oracle.sql.TIMESTAMPTZ)
	 */
	public void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTIMESTAMPTZ(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTIMESTAMPLTZ(int,
	 * oracle.sql.TIMESTAMPLTZ)
	 */
	public void setTIMESTAMPLTZ(int parameterIndex, TIMESTAMPLTZ value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTIMESTAMPLTZ(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setINTERVALYM(int,
	 * oracle.sql.INTERVALYM)
	 */
	public void setINTERVALYM(int parameterIndex, INTERVALYM value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setINTERVALYM(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setINTERVALDS(int,
	 * oracle.sql.INTERVALDS)
	 */
	public void setINTERVALDS(int parameterIndex, INTERVALDS value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setINTERVALDS(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNullAtName(java.lang.String,
	 * int, java.lang.String)
	 */
	public void setNullAtName(String parameterName, int sqlType, String typeName) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setNullAtName(parameterName, sqlType, typeName);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNullAtName(java.lang.String,
	 * int)
	 */
	public void setNullAtName(String parameterName, int sqlType) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setNullAtName(parameterName, sqlType);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBooleanAtName(java.lang.String,
	 * boolean)
	 */
	public void setBooleanAtName(String parameterName, boolean value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBooleanAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setByteAtName(java.lang.String,
	 * byte)
	 */
	public void setByteAtName(String parameterName, byte value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setByteAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setShortAtName(java.lang.String,
	 * short)
	 */
	public void setShortAtName(String parameterName, short value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setShortAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setIntAtName(java.lang.String,
	 * int)
	 */
	public void setIntAtName(String parameterName, int value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setIntAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setLongAtName(java.lang.String,
	 * long)
	 */
	public void setLongAtName(String parameterName, long value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setLongAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setFloatAtName(java.lang.String,
	 * float)
	 */
	public void setFloatAtName(String parameterName, float value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setFloatAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setDoubleAtName(java.lang.String,
	 * double)
	 */
	public void setDoubleAtName(String parameterName, double value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setDoubleAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryFloatAtName(java.lang.String
	 * , float)
	 */
	public void setBinaryFloatAtName(String parameterName, float value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryFloatAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryFloatAtName(java.lang.String
	 * , oracle.sql.BINARY_FLOAT)
	 */
	public void setBinaryFloatAtName(String parameterName, BINARY_FLOAT value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryFloatAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryDoubleAtName(java.lang.
	 * String, double)
	 */
	public void setBinaryDoubleAtName(String parameterName, double value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryDoubleAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryDoubleAtName(java.lang.
	 * String, oracle.sql.BINARY_DOUBLE)
	 */
	public void setBinaryDoubleAtName(String parameterName, BINARY_DOUBLE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryDoubleAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBigDecimalAtName(java.lang.
	 * String, java.math.BigDecimal)
	 */
	public void setBigDecimalAtName(String parameterName, BigDecimal value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBigDecimalAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setStringAtName(java.lang.String,
	 * java.lang.String)
	 */
	public void setStringAtName(String parameterName, String value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setStringAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setStringForClob(int,
	 * java.lang.String)
	 */
	public void setStringForClob(int parameterIndex, String value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setStringForClob(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setStringForClobAtName(java.lang.
	 * String, java.lang.String)
	 */
	public void setStringForClobAtName(String parameterName, String value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setStringForClobAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setFixedCHARAtName(java.lang.
	 * String, java.lang.String)
	 */
	public void setFixedCHARAtName(String parameterName, String value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setFixedCHARAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCursorAtName(java.lang.String,
	 * java.sql.ResultSet)
	 */
	public void setCursorAtName(String parameterName, ResultSet value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCursorAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setROWIDAtName(java.lang.String,
	 * oracle.sql.ROWID)
	 */
	public void setROWIDAtName(String parameterName, ROWID value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setROWIDAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setArrayAtName(java.lang.String,
	 * java.sql.Array)
	 */
	public void setArrayAtName(String parameterName, Array value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setArrayAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setARRAYAtName(java.lang.String,
	 * oracle.sql.ARRAY)
	 */
	public void setARRAYAtName(String parameterName, ARRAY value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setARRAYAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setOPAQUEAtName(java.lang.String,
	 * oracle.sql.OPAQUE)
	 */
	public void setOPAQUEAtName(String parameterName, OPAQUE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setOPAQUEAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setStructDescriptorAtName(java
	 * .lang.String, oracle.sql.StructDescriptor)
	 */
	public void setStructDescriptorAtName(String parameterName, StructDescriptor value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setStructDescriptorAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setSTRUCTAtName(java.lang.String,
	 * oracle.sql.STRUCT)
	 */
	public void setSTRUCTAtName(String parameterName, STRUCT value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setSTRUCTAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRAWAtName(java.lang.String,
	 * oracle.sql.RAW)
	 */
	public void setRAWAtName(String parameterName, RAW value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setRAWAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCHARAtName(java.lang.String,
	 * oracle.sql.CHAR)
	 */
	public void setCHARAtName(String parameterName, CHAR value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCHARAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setDATEAtName(java.lang.String,
	 * oracle.sql.DATE)
	 */
	public void setDATEAtName(String parameterName, DATE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setDATEAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNUMBERAtName(java.lang.String,
	 * oracle.sql.NUMBER)
	 */
	public void setNUMBERAtName(String parameterName, NUMBER value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setNUMBERAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBLOBAtName(java.lang.String,
	 * oracle.sql.BLOB)
	 */
	public void setBLOBAtName(String parameterName, BLOB value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBLOBAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBlobAtName(java.lang.String,
	 * java.sql.Blob)
	 */
	public void setBlobAtName(String parameterName, Blob value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBlobAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCLOBAtName(java.lang.String,
	 * oracle.sql.CLOB)
	 */
	public void setCLOBAtName(String parameterName, CLOB value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCLOBAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setClobAtName(java.lang.String,
	 * java.sql.Clob)
	 */
	public void setClobAtName(String parameterName, Clob value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setClobAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBFILEAtName(java.lang.String,
	 * oracle.sql.BFILE)
	 */
	public void setBFILEAtName(String parameterName, BFILE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBFILEAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBfileAtName(java.lang.String,
	 * oracle.sql.BFILE)
	 */
	public void setBfileAtName(String parameterName, BFILE value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBfileAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBytesAtName(java.lang.String,
	 * byte[])
	 */
	public void setBytesAtName(String parameterName, byte[] value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBytesAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBytesForBlob(int, byte[])
	 */
	public void setBytesForBlob(int parameterIndex, byte[] value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBytesForBlob(parameterIndex, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBytesForBlobAtName(java.lang.
	 * String, byte[])
	 */
	public void setBytesForBlobAtName(String parameterName, byte[] value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBytesForBlobAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setDateAtName(java.lang.String,
	 * java.sql.Date)
	 */
	public void setDateAtName(String parameterName, Date value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setDateAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTimeAtName(java.lang.String,
	 * java.sql.Time)
	 */
	public void setTimeAtName(String parameterName, Time value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTimeAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#setTimestampAtName(java.lang.String,
	 * java.sql.Timestamp)
	 */
	public void setTimestampAtName(String parameterName, Timestamp value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTimestampAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setINTERVALYMAtName(java.lang
	 * .String, oracle.sql.INTERVALYM)
	 */
	public void setINTERVALYMAtName(String parameterName, INTERVALYM value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setINTERVALYMAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setINTERVALDSAtName(java.lang
	 * .String, oracle.sql.INTERVALDS)
	 */
	public void setINTERVALDSAtName(String parameterName, INTERVALDS value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setINTERVALDSAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTIMESTAMPAtName(java.lang
	 * .String, oracle.sql.TIMESTAMP)
	 */
	public void setTIMESTAMPAtName(String parameterName, TIMESTAMP value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTIMESTAMPAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTIMESTAMPTZAtName(java.lang
	 * .String, oracle.sql.TIMESTAMPTZ)
	 */
	public void setTIMESTAMPTZAtName(String parameterName, TIMESTAMPTZ value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTIMESTAMPTZAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTIMESTAMPLTZAtName(java.lang
	 * .String, oracle.sql.TIMESTAMPLTZ)
	 */
	public void setTIMESTAMPLTZAtName(String parameterName, TIMESTAMPLTZ value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setTIMESTAMPLTZAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#setAsciiStreamAtName(java.lang.
	 * String, java.io.InputStream, int)
	 */
	public void setAsciiStreamAtName(String parameterName, InputStream inputStream, int length) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setAsciiStreamAtName(parameterName, inputStream, length);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#setBinaryStreamAtName(java.lang.
	 * String, java.io.InputStream, int)
	 */
	public void setBinaryStreamAtName(String parameterName, InputStream inputStream, int length) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setBinaryStreamAtName(parameterName, inputStream, length);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#setUnicodeStreamAtName(java.lang.
	 * String, java.io.InputStream, int)
	 */
	public void setUnicodeStreamAtName(String parameterName, InputStream value, int length) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setUnicodeStreamAtName(parameterName, value, length);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCustomDatumAtName(java.lang.
	 * String, oracle.sql.CustomDatum)
	 */
	public void setCustomDatumAtName(String parameterName, CustomDatum value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setCustomDatumAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setORADataAtName(java.lang.String,
	 * oracle.sql.ORAData)
	 */
	public void setORADataAtName(String parameterName, ORAData value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setORADataAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setObjectAtName(java.lang.String,
	 * java.lang.Object, int, int)
	 */
	public void setObjectAtName(String parameterName, Object value, int sqlType, int scale) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setObjectAtName(parameterName, value, sqlType, scale);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setObjectAtName(java.lang.String,
	 * java.lang.Object, int)
	 */
	public void setObjectAtName(String parameterName, Object value, int sqlType) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setObjectAtName(parameterName, value, sqlType);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRefTypeAtName(java.lang.String,
	 * oracle.sql.REF)
	 */
	public void setRefTypeAtName(String parameterName, REF value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setRefTypeAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRefAtName(java.lang.String,
	 * java.sql.Ref)
	 */
	public void setRefAtName(String parameterName, Ref value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setRefAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setREFAtName(java.lang.String,
	 * oracle.sql.REF)
	 */
	public void setREFAtName(String parameterName, REF value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setREFAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setObjectAtName(java.lang.String,
	 * java.lang.Object)
	 */
	public void setObjectAtName(String parameterName, Object value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setObjectAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setOracleObjectAtName(java.lang
	 * .String, oracle.sql.Datum)
	 */
	public void setOracleObjectAtName(String parameterName, Datum value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setOracleObjectAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setURLAtName(java.lang.String,
	 * java.net.URL)
	 */
	public void setURLAtName(String parameterName, URL value) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setURLAtName(parameterName, value);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCheckBindTypes(boolean)
	 */
	public void setCheckBindTypes(boolean checkBindTypes) {
		((OraclePreparedStatement) m_pstmt).setCheckBindTypes(checkBindTypes);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setPlsqlIndexTable(int,
	 * java.lang.Object, int, int, int, int)
	 */
	public void setPlsqlIndexTable(int paramIdx, Object x, int elementsType, int numEntries, int arrayMaxLength,
			int maxlength) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setPlsqlIndexTable(paramIdx, x, elementsType, numEntries, arrayMaxLength,
				maxlength);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setFormOfUse(int, short)
	 */
	public void setFormOfUse(int paramIdx, short preference) {
		((OraclePreparedStatement) m_pstmt).setFormOfUse(paramIdx, preference);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setDisableStmtCaching(boolean)
	 */
	public void setDisableStmtCaching(boolean flag) {
		((OraclePreparedStatement) m_pstmt).setDisableStmtCaching(flag);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#OracleGetParameterMetaData()
	 */
	public OracleParameterMetaData OracleGetParameterMetaData() throws SQLException {
		// Returns the driver's parameter metadata object as is; this class does not wrap it, so
		// callers work directly with the driver's object.
		return ((OraclePreparedStatement) m_pstmt).OracleGetParameterMetaData();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#registerReturnParameter(int, int)
	 */
	public void registerReturnParameter(int paramIdx, int type) throws SQLException {
		((OraclePreparedStatement) m_pstmt).registerReturnParameter(paramIdx, type);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#registerReturnParameter(int, int,
	 * int)
	 */
	public void registerReturnParameter(int paramIdx, int type, int maxSize) throws SQLException {
		((OraclePreparedStatement) m_pstmt).registerReturnParameter(paramIdx, type, maxSize);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#registerReturnParameter(int, int,
	 * java.lang.String)
	 */
	public void registerReturnParameter(int paramIdx, int type, String sql_name) throws SQLException {
		((OraclePreparedStatement) m_pstmt).registerReturnParameter(paramIdx, type, sql_name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#getReturnResultSet()
	 */
	public ResultSet getReturnResultSet() throws SQLException {
		// The ResultSet comes straight from the wrapped statement and is not wrapped by this
		// class. Parameters registered through the registerReturnParameter overloads above go to
		// the same underlying statement, so registration and retrieval always act on one driver
		// object.
		return ((OraclePreparedStatement) m_pstmt).getReturnResultSet();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#clearDefines()
	 */
	public void clearDefines() throws SQLException {
		((OraclePreparedStatement) m_pstmt).clearDefines();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineColumnType(int, int)
	 */
	public void defineColumnType(int column_index, int type) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineColumnType(column_index, type);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineColumnType(int, int, int)
	 */
	public void defineColumnType(int column_index, int type, int max_size) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineColumnType(column_index, type, max_size);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineColumnType(int, int, int,
	 * short)
	 */
	public void defineColumnType(int column_index, int type, int max_size, short form)
			throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineColumnType(column_index, type, max_size, form);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineColumnTypeBytes(int, int,
	 * int)
	 */
	public void defineColumnTypeBytes(int column_index, int type, int max_size) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineColumnTypeBytes(column_index, type, max_size);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#defineColumnTypeChars(int, int,
	 * int)
	 */
	public void defineColumnTypeChars(int column_index, int type, int max_size) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineColumnTypeChars(column_index, type, max_size);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#defineColumnType(int, int,
	 * java.lang.String)
	 */
	public void defineColumnType(int column_index, int type, String type_name) throws SQLException {
		((OraclePreparedStatement) m_pstmt).defineColumnType(column_index, type, type_name);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#getRowPrefetch()
	 */
	public int getRowPrefetch() {
		// Reads the prefetch setting from the wrapped statement. setRowPrefetch writes to the same
		// statement, so a value set through the wrapper is the one returned here. Like
		// getExecuteBatch, this method declares no checked exception, so a wrong statement type
		// surfaces only as a ClassCastException.
		return ((OraclePreparedStatement) m_pstmt).getRowPrefetch();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRowPrefetch(int)
	 */
	public void setRowPrefetch(int rowPrefetch) throws SQLException {
		((OraclePreparedStatement) m_pstmt).setRowPrefetch(rowPrefetch);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#closeWithKey(java.lang.String)
	 */
	public void closeWithKey(String key) throws SQLException {
		((OraclePreparedStatement) m_pstmt).closeWithKey(key);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#creationState()
	 */
	public int creationState() {
		// Reports the wrapped statement's creation state directly. The wrapper adds nothing to the
		// value and keeps no copy of it.
		return ((OraclePreparedStatement) m_pstmt).creationState();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#isNCHAR(int)
	 */
	public boolean isNCHAR(int paramIdx) throws SQLException {
		// Answers for the given parameter index on the wrapped statement. setFormOfUse also
		// forwards to that statement, so a form chosen through the wrapper is what the driver
		// consults when answering.
		return ((OraclePreparedStatement) m_pstmt).isNCHAR(paramIdx);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#getLobPrefetchSize()
	 */
	public int getLobPrefetchSize() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#getRegisteredQueryId();
	 */
	public long getRegisteredQueryId() throws SQLException {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#getRegisteredTableNames();
	 */
	public String[] getRegisteredTableNames() throws SQLException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#setDatabaseChangeRegistration(
	 * oracle.jdbc.dcn.DatabaseChangeRegistration);
	 */
	public void setDatabaseChangeRegistration(DatabaseChangeRegistration arg0) throws SQLException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * oracle.jdbc.OraclePreparedStatement#setLobPrefetchSize(int);
	 */
	public void setLobPrefetchSize(int arg0) throws SQLException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setAsciiStreamAtName(java.lang.
	 * String, java.io.InputStream)
	 */
	public void setAsciiStreamAtName(String parameterName, java.io.InputStream x) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setAsciiStreamAtName(java.lang.
	 * String, java.io.InputStream, long)
	 */
	public void setAsciiStreamAtName(String parameterName, java.io.InputStream x, long length)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryStreamAtName(java.lang.
	 * String, java.io.InputStream)
	 */
	public void setBinaryStreamAtName(String parameterName, java.io.InputStream x) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBinaryStreamAtName(java.lang.
	 * String, java.io.InputStream, long)
	 */
	public void setBinaryStreamAtName(String parameterName, java.io.InputStream x, long length)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBlobAtName(java.lang.String,
	 * java.io.InputStream)
	 */
	public void setBlobAtName(String parameterName, java.io.InputStream inputStream) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setBlobAtName(java.lang.String,
	 * java.io.InputStream, long)
	 */
	public void setBlobAtName(String parameterName, java.io.InputStream inputStream, long length)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCharacterStreamAtName(java.
	 * lang.String, java.io.Reader)
	 */
	public void setCharacterStreamAtName(String parameterName, java.io.Reader reader)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setCharacterStreamAtName(java.
	 * lang.String, java.io.Reader, long)
	 */
	public void setCharacterStreamAtName(String parameterName, java.io.Reader reader, long length)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setClobAtName(java.lang.String,
	 * java.io.Reader)
	 */
	public void setClobAtName(String parameterName, java.io.Reader reader) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setClobAtName(java.lang.String,
	 * java.io.Reader, long)
	 */
	public void setClobAtName(String parameterName, java.io.Reader reader, long length) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setDateAtName(java.lang.String,
	 * java.sql.Date, java.util.Calendar)
	 */
	public void setDateAtName(String parameterName, java.sql.Date x, Calendar cal) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNCharacterStreamAtName(java.
	 * lang.String, java.io.Reader)
	 */
	public void setNCharacterStreamAtName(String parameterName, java.io.Reader value) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNCharacterStreamAtName(java.
	 * lang.String, java.io.Reader, long)
	 */
	public void setNCharacterStreamAtName(String parameterName, java.io.Reader value, long length)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNClobAtName(java.lang.String,
	 * java.sql.NClob)
	 */
	public void setNClobAtName(String parameterName, java.sql.NClob value) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNClobAtName(java.lang.String,
	 * java.io.Reader)
	 */
	public void setNClobAtName(String parameterName, java.io.Reader reader) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNClobAtName(java.lang.String,
	 * java.io.Reader, long)
	 */
	public void setNClobAtName(String parameterName, java.io.Reader reader, long length)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setNStringAtName(java.lang.String,
	 * java.lang.String)
	 */
	public void setNStringAtName(String parameterName, String value) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setRowIdAtName(java.lang.String,
	 * java.sql.RowId)
	 */
	public void setRowIdAtName(String parameterName, java.sql.RowId value) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setSQLXMLAtName(java.lang.String,
	 * java.sql.SQLXML)
	 */
	public void setSQLXMLAtName(String parameterName, java.sql.SQLXML xmlObject)
			throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTimeAtName(java.lang.String,
	 * java.sql.Time, java.util.Calendar)
	 */
	public void setTimeAtName(String parameterName, java.sql.Time x, Calendar cal) throws SQLException
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see oracle.jdbc.OraclePreparedStatement#setTimestampAtName(java.lang.
	 * String, java.sql.Timestamp, java.util.Calendar)
	 */
	public void setTimestampAtName(String parameterName, java.sql.Timestamp x, Calendar cal)
			throws SQLException
	{
	}
}
