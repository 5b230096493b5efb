package com.sydalia.shared.connectionpool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Wraps a PreparedStatement and forwards calls to it, so a subclass overrides only the calls it
 * refuses or alters. The wrapper keeps no state of its own beyond the wrapped statement.
 */
public class PreparedStatementDefaultImplementation implements PreparedStatement 
{
    /**
     * Protected so subclasses can call the wrapped statement directly; a call made that way skips
     * every override in the subclass.
     */
    protected PreparedStatement m_pstmt = null;

    /**
     * No null check: with null, each forwarding method throws NullPointerException on its first
     * call, not here.
     */
    public PreparedStatementDefaultImplementation(PreparedStatement pstmt)
    {
        m_pstmt = pstmt;
    }

    /**
     * Closes the wrapped statement and, per JDBC, its current ResultSet. Later calls still reach
     * the closed statement, which per JDBC throws SQLException.
     */
    public void close() throws SQLException 
    {
        m_pstmt.close();
    }

    public ResultSet executeQuery() throws SQLException 
    {
        return m_pstmt.executeQuery();
    }

    public int executeUpdate() throws SQLException
    {
        return m_pstmt.executeUpdate();
    }

    /**
     * Adds the current parameter values as one batch entry. Values stay set afterwards, so the
     * next entry needs only the values that change.
     */
    public void addBatch() throws SQLException 
    {
        m_pstmt.addBatch();
    }

    /**
     * Without this, values set earlier stay in force across executions and addBatch calls.
     */
    public void clearParameters() throws SQLException 
    {
        m_pstmt.clearParameters();        
    }
    
    public boolean execute() throws SQLException 
    {
        return m_pstmt.execute();        
    }
    
    /**
     * parameterIndex is 1-based as in JDBC: the first ? in the SQL is 1, the third is 3. The same
     * holds for every setter below.
     */
    public void setByte(int parameterIndex, byte x) throws SQLException 
    {
        m_pstmt.setByte(parameterIndex, x);
    }
    
    public void setDouble(int parameterIndex, double x) throws SQLException 
    {
        m_pstmt.setDouble(parameterIndex, x);
    }
    
    public void setFloat(int parameterIndex, float x) throws SQLException 
    {
        m_pstmt.setFloat(parameterIndex, x);
    }
    
    public void setInt(int parameterIndex, int x) throws SQLException 
    {
        m_pstmt.setInt(parameterIndex, x);
    }
    
    /**
     * sqlType is a java.sql.Types constant, for example Types.INTEGER.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException 
    {
        m_pstmt.setNull(parameterIndex, sqlType);
    }
    
    public void setLong(int parameterIndex, long x) throws SQLException 
    {
        m_pstmt.setLong(parameterIndex, x);
    }
    
    public void setShort(int parameterIndex, short x) throws SQLException 
    {
        m_pstmt.setShort(parameterIndex, x);
    }
    
    public void setBoolean(int parameterIndex, boolean x) throws SQLException 
    {
        m_pstmt.setBoolean(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException 
    {
        m_pstmt.setBytes(parameterIndex, x);
    }
    
    /**
     * length is the number of bytes to read. The stream is read when the statement runs, so it
     * must stay open until then.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException 
    {
        m_pstmt.setAsciiStream(parameterIndex, x, length);
    }
    
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException 
    {
        m_pstmt.setBinaryStream(parameterIndex, x, length);
    }
    
    /**
     * length counts bytes, not characters. The stream holds two-byte Unicode, so 10 characters
     * pass length 20.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException 
    {
        m_pstmt.setUnicodeStream(parameterIndex, x, length);
    }
                            
    /**
     * length counts characters, not bytes.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException 
    {
        m_pstmt.setCharacterStream(parameterIndex, reader, length);
    }
                            
    public void setObject(int parameterIndex, Object x) throws SQLException 
    {
        m_pstmt.setObject(parameterIndex, x);
    }
                            
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException 
    {
        m_pstmt.setObject(parameterIndex, x, targetSqlType);
    }
                            
    /**
     * scale applies only to DECIMAL and NUMERIC targets and gives digits after the decimal point,
     * so scale 2 yields values like 12.34. Other target types ignore it.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException 
    {
        m_pstmt.setObject(parameterIndex, x, targetSqlType, scale);
    }
                            
    /**
     * typeName gives the SQL type name for user-defined and REF parameters; JDBC lets drivers
     * ignore it for other types.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException 
    {
        m_pstmt.setNull(paramIndex, sqlType, typeName);
    }
                            
    public void setString(int parameterIndex, String x) throws SQLException 
    {
        m_pstmt.setString(parameterIndex, x);
    }
                            
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException 
    {
        m_pstmt.setBigDecimal(parameterIndex, x);
    }
                            
    public void setURL(int parameterIndex, URL x) throws SQLException 
    {
        m_pstmt.setURL(parameterIndex, x);
    }
                            
    public void setArray(int parameterIndex, Array x) throws SQLException 
    {
        m_pstmt.setArray(parameterIndex, x);
    }
                            
    public void setBlob(int parameterIndex, Blob x) throws SQLException 
    {
        m_pstmt.setBlob(parameterIndex, x);
    }
                            
    public void setClob(int parameterIndex, Clob x) throws SQLException 
    {
        m_pstmt.setClob(parameterIndex, x);
    }
                            
    public void setDate(int parameterIndex, Date x) throws SQLException 
    {
        m_pstmt.setDate(parameterIndex, x);
    }
                            
    public ParameterMetaData getParameterMetaData() throws SQLException 
    {
        return m_pstmt.getParameterMetaData();
    }
                            
    public void setRef(int parameterIndex, Ref x) throws SQLException 
    {
        m_pstmt.setRef(parameterIndex, x);
    }
                            
    public ResultSetMetaData getMetaData() throws SQLException 
    {
        return m_pstmt.getMetaData();
    }
                            
    public void setTime(int parameterIndex, Time x) throws SQLException 
    {
        m_pstmt.setTime(parameterIndex, x);
    }
                            
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException 
    {
        m_pstmt.setTimestamp(parameterIndex, x);
    }
                            
    /**
     * The Calendar supplies the time zone used to build the value. Without it, the driver uses the
     * JVM default zone.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException 
    {
        m_pstmt.setDate(parameterIndex, x, cal);
    }
                            
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException 
    {
        m_pstmt.setTime(parameterIndex, x, cal);
    }
                            
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException 
    {
        m_pstmt.setTimestamp(parameterIndex, x, cal);
    }
                            
    /**
     * These getters report the wrapped statement's settings. The wrapper caches nothing, so they
     * match values set through it or directly on the wrapped statement.
     */
    public int getFetchDirection() throws SQLException 
    {
        return m_pstmt.getFetchDirection();
    }

    public int getFetchSize() throws SQLException 
    {
        return m_pstmt.getFetchSize();
    }


    public int getMaxFieldSize() throws SQLException 
    {
        return m_pstmt.getMaxFieldSize();
    }


    public int getMaxRows() throws SQLException 
    {
        return m_pstmt.getMaxRows();
    }


    public int getQueryTimeout() throws SQLException 
    {
        return m_pstmt.getQueryTimeout();
    }


    public int getResultSetConcurrency() throws SQLException 
    {
        return m_pstmt.getResultSetConcurrency();
    }


    public int getResultSetHoldability() throws SQLException 
    {
        return m_pstmt.getResultSetHoldability();
    }


    public int getResultSetType() throws SQLException 
    {
        return m_pstmt.getResultSetType();
    }


    /**
     * Per JDBC, returns -1 when the current result is a ResultSet or no results remain; read it
     * once per result.
     */
    public int getUpdateCount() throws SQLException 
    {
        return m_pstmt.getUpdateCount();
    }


    /**
     * The wrapper adds no locking. Cancel is meant to come from another thread while a statement
     * runs, and this passes straight to it.
     */
    public void cancel() throws SQLException 
    {
        m_pstmt.cancel();
    }

    public void clearBatch() throws SQLException 
    {
        m_pstmt.clearBatch();
    }


    public void clearWarnings() throws SQLException 
    {
        m_pstmt.clearWarnings();
    }


    /**
     * Same as getMoreResults(Statement.CLOSE_CURRENT_RESULT): the current ResultSet is closed.
     */
    public boolean getMoreResults() throws SQLException 
    {
        return m_pstmt.getMoreResults();
    }


    /**
     * Returns one count per entry in the order added. A driver may report
     * Statement.SUCCESS_NO_INFO or EXECUTE_FAILED in place of a count.
     */
    public int[] executeBatch() throws SQLException 
    {
        return m_pstmt.executeBatch();
    }


    public void setFetchDirection(int direction) throws SQLException 
    {
        m_pstmt.setFetchDirection(direction);
    }



    /**
     * Sets the number of rows to be fetched from the database when
     * more rows are needed for this <code>Statement</code> object.
     * If the fetch size specified is zero, the JDBC driver ignores the value.
     *
     * @param rows the number of rows to fetch
     * @exception SQLException if a database access error occurs or
     * the condition 0 <= rows <= this.getMaxRows() is not satisfied
     * @see #getFetchSize
     */
    public void setFetchSize(int rows) throws SQLException 
    {
        m_pstmt.setFetchSize(rows);
    }



    /**
     * Sets the limit for the maximum number of bytes in a
     * <code>ResultSet</code> 
     * column storing character or binary values to
     * the given number of bytes. This limit applies
     * only to <code>BINARY</code>, <code>VARBINARY</code>, 
     * <code>LONGVARBINARY</code>, <code>CHAR</code>, <code>VARCHAR</code>, and 
     * <code>LONGVARCHAR</code> fields.  If the limit is exceeded, the excess
     * data is silently discarded. For maximum portability, use values
     * greater than 256.
     *
     * @param max the new column size limit in bytes; zero means there is no limit
     * @exception SQLException if a database access error occurs
     * or the condition max >= 0 is not satisfied
     * @see #getMaxFieldSize
     */
    public void setMaxFieldSize(int max) throws SQLException 
    {
        m_pstmt.setMaxFieldSize(max);
    }



    /**
     * Sets the limit for the maximum number of rows that any
     * <code>ResultSet</code> object can contain to the given number.
     * If the limit is exceeded, the excess rows are silently dropped.
     *
     * @param max the new max rows limit; zero means there is no limit
     * @exception SQLException if a database access error occurs
     * or the condition max >= 0 is not satisfied
     * @see #getMaxRows
     */
    public void setMaxRows(int max) throws SQLException 
    {
        m_pstmt.setMaxRows(max);
    }



    /**
     * Sets the number of seconds the driver will wait for a
     * <code>Statement</code> object to execute to the given number of seconds.
     * If the limit is exceeded, an <code>SQLException</code> is thrown.
     *
     * @param seconds the new query timeout limit in seconds; zero means 
     *                there is no limit
     * @exception SQLException if a database access error occurs
     * or the condition seconds >= 0 is not satisfied
     * @see #getQueryTimeout
     */
    public void setQueryTimeout(int seconds) throws SQLException 
    {
        m_pstmt.setQueryTimeout(seconds);
    }



    /**
     * Moves to this <code>Statement</code> object's next result, deals with
     * any current <code>ResultSet</code> object(s) according  to the instructions
     * specified by the given flag, and returns
     * <code>true</code> if the next result is a <code>ResultSet</code> object.
     *
     * @param current one of the following <code>Statement</code>
     *        constants indicating what should happen to current
     *        <code>ResultSet</code> objects obtained using the method
     *        <code>getResultSet</code>:
     *            <code>Statement.CLOSE_CURRENT_RESULT</code>,
     *            <code>Statement.KEEP_CURRENT_RESULT</code>, or
     *            <code>Statement.CLOSE_ALL_RESULTS</code>
     * @return <code>true</code> if the next result is a <code>ResultSet</code>
     *         object;
     *         <code>false</code> if it is an update count or there are no
     *         more results
     * @exception SQLException if a database access error occurs
     * @see #execute
     */
    public boolean getMoreResults(int current) throws SQLException 
    {
        return m_pstmt.getMoreResults(current);
    }



    /**
     * Sets escape processing for this <code>Statement</code> object on or
     * off.  If escape scanning is on (the default), the driver will do
     * escape substitution before sending the SQL to the database.
     * However, it could be slightly faster if the calling program turned
     * off escape processing when it was using SQL statements that did not
     * have escape clauses.
     *
     * @param enable <code>true</code> to enable escape processing;
     *        <code>false</code> to disable it
     * @exception SQLException if a database access error occurs
     */
    public void setEscapeProcessing(boolean enable) throws SQLException 
    {
        m_pstmt.setEscapeProcessing(enable);
    }



    public int executeUpdate(String sql) throws SQLException 
    {
        return m_pstmt.executeUpdate(sql);
    }



    public void addBatch(String sql) throws SQLException 
    {
        m_pstmt.addBatch(sql);
    }



    public void setCursorName(String name) throws SQLException 
    {
        m_pstmt.setCursorName(name);
    }



    public boolean execute(String sql) throws SQLException 
    {
        return m_pstmt.execute(sql);
    }


    // Runs the prepared statement itself; the given SQL is not used.
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        return m_pstmt.executeUpdate();
    }


    // Runs the prepared statement itself; the given SQL is not used.
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        return m_pstmt.execute();
    }

    public int executeUpdate(String sql, int[]    columnIndexes) throws SQLException
    {
        return m_pstmt.executeUpdate(sql, columnIndexes);
    }


    public boolean execute(String sql, int[] columnIndexes) throws SQLException 
    {
        return m_pstmt.execute(sql, columnIndexes);
    }


    /**
     * Returns what the wrapped statement reports; this class holds no connection of its own.
     */
    public Connection getConnection() throws SQLException
    {
        return m_pstmt.getConnection();
    }



    /**
     * Keys come from the wrapped statement's last execution and depend on how it was prepared,
     * since executeUpdate(String, int) here does not pass its flag on.
     */
    public ResultSet getGeneratedKeys() throws SQLException 
    {
        return m_pstmt.getGeneratedKeys();
    }



    /**
     * Per JDBC, returns null when the current result is an update count or no results remain.
     */
    public ResultSet getResultSet() throws SQLException 
    {
        return m_pstmt.getResultSet();
    }



    /**
     * These are the wrapped statement's warnings; clearWarnings empties them.
     */
    public SQLWarning getWarnings() throws SQLException 
    {
        return m_pstmt.getWarnings();
    }



    public int executeUpdate(String sql, String[] columnNames) throws SQLException 
    {
        return m_pstmt.executeUpdate(sql, columnNames);
    }



    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        return m_pstmt.execute(sql, columnNames);
    }



    public ResultSet executeQuery(String sql) throws SQLException 
    {
        return m_pstmt.executeQuery(sql);
    }


    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream)
            throws SQLException {
        
    }


    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream,
            long length) throws SQLException {
        
    }


    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream)
            throws SQLException {
        
    }


    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream,
            long length) throws SQLException {
        
    }


    @Override
    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        
    }


    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length)
            throws SQLException {
        
    }


    @Override
    public void setCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {
        
    }


    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,
            long length) throws SQLException {
        
    }


    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        
    }


    @Override
    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        
    }


    @Override
    public void setNCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {
        
    }


    @Override
    public void setNCharacterStream(int parameterIndex, Reader reader,
            long length) throws SQLException {
        
    }


    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        
    }


    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        
    }


    @Override
    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        
    }


    @Override
    public void setNString(int parameterIndex, String value)
            throws SQLException {
        
    }


    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        
    }

    
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        
    }


    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }


    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }


    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        
    }


    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }


    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    public void closeOnCompletion() throws SQLException
    {
        m_pstmt.closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return m_pstmt.isCloseOnCompletion();
    }
}
