package com.sydalia.shared.connectionpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Wraps a Statement and forwards calls to it, so a subclass overrides only the calls it refuses or
 * alters. Holds no state besides the wrapped statement.
 */
public class StatementDefaultImplementation implements Statement 
{
    /**
     * Protected so subclasses can call the wrapped statement directly, which skips their own
     * overrides.
     */
    protected Statement m_stmt = null;

    /**
     * No null check: with null, each forwarding method throws NullPointerException on its first
     * call, not here.
     */
    public StatementDefaultImplementation(Statement stmt)
    {
        m_stmt = stmt;
    }

    public int getFetchDirection() throws SQLException 
    {
        return m_stmt.getFetchDirection();
    }


    public int getFetchSize() throws SQLException 
    {
        return m_stmt.getFetchSize();
    }



    public int getMaxFieldSize() throws SQLException 
    {
        return m_stmt.getMaxFieldSize();
    }



    public int getMaxRows() throws SQLException 
    {
        return m_stmt.getMaxRows();
    }



    public int getQueryTimeout() throws SQLException 
    {
        return m_stmt.getQueryTimeout();
    }



    public int getResultSetConcurrency() throws SQLException 
    {
        return m_stmt.getResultSetConcurrency();
    }



    public int getResultSetHoldability() throws SQLException 
    {
        return m_stmt.getResultSetHoldability();
    }



    public int getResultSetType() throws SQLException 
    {
        return m_stmt.getResultSetType();
    }



    /**
     * Per JDBC, returns -1 when the current result is a ResultSet or no results remain; read it
     * once per result.
     */
    public int getUpdateCount() throws SQLException 
    {
        return m_stmt.getUpdateCount();
    }



    /**
     * No locking here. Cancel is meant to come from another thread while a statement runs, and it
     * goes straight to the wrapped statement.
     */
    public void cancel() throws SQLException 
    {
        m_stmt.cancel();
    }


    /**
     * Drops the commands queued by addBatch(String) that executeBatch has not yet run.
     */
    public void clearBatch() throws SQLException 
    {
        m_stmt.clearBatch();
    }


    public void clearWarnings() throws SQLException 
    {
        m_stmt.clearWarnings();
    }


    /**
     * Closes the wrapped statement and, per JDBC, its current ResultSet. Later forwarded calls
     * reach a closed statement, which per JDBC throws SQLException.
     */
    public void close() throws SQLException 
    {
        m_stmt.close();
    }


    /**
     * Same as getMoreResults(Statement.CLOSE_CURRENT_RESULT): the current ResultSet is closed.
     */
    public boolean getMoreResults() throws SQLException 
    {
        return m_stmt.getMoreResults();
    }


    /**
     * Returns one count per queued command, in the order added. A driver may report
     * Statement.SUCCESS_NO_INFO or EXECUTE_FAILED in place of a count.
     */
    public int[] executeBatch() throws SQLException 
    {
        return m_stmt.executeBatch();
    }


    public void setFetchDirection(int direction) throws SQLException 
    {
        m_stmt.setFetchDirection(direction);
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
        m_stmt.setFetchSize(rows);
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
        m_stmt.setMaxFieldSize(max);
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
        m_stmt.setMaxRows(max);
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
        m_stmt.setQueryTimeout(seconds);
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
        return m_stmt.getMoreResults(current);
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
        m_stmt.setEscapeProcessing(enable);
    }



    public int executeUpdate(String sql) throws SQLException 
    {
        return m_stmt.executeUpdate(sql);
    }



    /**
     * Only queues the command; nothing runs until executeBatch.
     */
    public void addBatch(String sql) throws SQLException 
    {
        m_stmt.addBatch(sql);
    }



    public void setCursorName(String name) throws SQLException 
    {
        m_stmt.setCursorName(name);
    }



    public boolean execute(String sql) throws SQLException 
    {
        return m_stmt.execute(sql);
    }


    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        return m_stmt.executeUpdate(sql, autoGeneratedKeys);
    }


    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        return m_stmt.execute(sql, autoGeneratedKeys);
    }

    public int executeUpdate(String sql, int[]    columnIndexes) throws SQLException
    {
        return m_stmt.executeUpdate(sql, columnIndexes);
    }


    public boolean execute(String sql, int[] columnIndexes) throws SQLException 
    {
        return m_stmt.execute(sql, columnIndexes);
    }


    /**
     * Returns what the wrapped statement reports; this class holds no connection of its own.
     */
    public Connection getConnection() throws SQLException
    {
        return m_stmt.getConnection();
    }



    public ResultSet getGeneratedKeys() throws SQLException 
    {
        return m_stmt.getGeneratedKeys();
    }



    /**
     * Per JDBC, returns null when the current result is an update count or no results remain.
     */
    public ResultSet getResultSet() throws SQLException 
    {
        return m_stmt.getResultSet();
    }



    public SQLWarning getWarnings() throws SQLException 
    {
        return m_stmt.getWarnings();
    }



    public int executeUpdate(String sql, String[] columnNames) throws SQLException 
    {
        return m_stmt.executeUpdate(sql, columnNames);
    }



    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        return m_stmt.execute(sql, columnNames);
    }



    public ResultSet executeQuery(String sql) throws SQLException 
    {
        return m_stmt.executeQuery(sql);
    }

    public boolean isClosed() throws SQLException
    {
        return false;
    }

    @Override
    public boolean isPoolable() throws SQLException 
    {
        return false;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException 
    {
        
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
        m_stmt.closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return m_stmt.isCloseOnCompletion();
    }
}
