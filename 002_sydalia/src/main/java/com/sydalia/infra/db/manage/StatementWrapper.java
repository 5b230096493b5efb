/*
 * Runs one SQL string over a connection the caller supplies, either as a plain statement (query(),
 * update()) or as a prepared statement with positional bind values (query(Collection),
 * update(Collection)). Each execute call creates a new statement and keeps it in a field, so
 * close() can release it later and getStatement() can return it. Timestamp values go through an
 * Oracle DATE setter when the pool manager reports the pool type "oracle"; every other value goes
 * through setObject. Any failure is rethrown as InfraException carrying the SQL text. A returned
 * ResultSet depends on its open statement, so the caller reads it before calling close().
 */
package com.sydalia.infra.db.manage;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

public class StatementWrapper
{
    /**
     * Used only to look up the pool type of m_poolName while binding values.
     */
    private ConnectionManager m_manager;
    private Connection m_connection;
    private String m_poolName;
    private String m_sql;
    /**
     * Set by the plain and prepared execute paths respectively; close() releases whichever of the
     * two is non-null.
     */
    private Statement m_statement;
    private PreparedStatement m_statementPrepared;

    public StatementWrapper(ConnectionManager manager, Connection connection,
            String poolName, String sql)
    {
        m_sql = sql;
        m_connection = connection;
        m_manager = manager;
        m_poolName = poolName;
    }

    public ResultSet query() throws PssInternalException
    {
        try
        {
            m_statement = m_connection.createStatement();
            ResultSet result = m_statement.executeQuery(m_sql);
            return result;
        }
        catch (Exception e)
        {
            throw new InfraException(e, "query failed: " + m_sql);
        }
    }

    public ResultSet query(Collection<?> bindValues)
            throws PssInternalException
    {
        try
        {
            m_statementPrepared = m_connection.prepareStatement(m_sql);
            // The prepared statement must already exist here, because mySetObject writes the
            // values into m_statementPrepared.
            bindVariables(bindValues);
            ResultSet result = m_statementPrepared.executeQuery();
            return result;
        }
        catch (Exception e)
        {
            throw new InfraException(e, "query failed: " + m_sql);
        }
    }

    /**
     * Null entries are skipped without advancing the index, so [a, null, b] binds a to 1 and b to
     * 2. The SQL therefore needs one placeholder per non-null value.
     */
    private void bindVariables(Collection<?> bindValues) throws SQLException
    {
        int bindIndex = 1;
        for (Object value : bindValues)
        {
            if (value == null) continue;
            mySetObject(value, bindIndex);
            bindIndex++;
        }
    }

    public int update(Collection<?> bindValues) throws PssInternalException
    {
        try
        {
            m_statementPrepared = m_connection
                    .prepareStatement(m_sql);
            bindVariables(bindValues);
            int affected = m_statementPrepared.executeUpdate();
            return affected;
        }
        catch (Exception e)
        {
            // Unlike the other failure messages, this one also appends the bind values, as
            // rendered by getFields.
            throw new InfraException(e, "query failed: " + m_sql + "\n"
                    + getFields(bindValues));
        }
    }

    /**
     * Joins the values with commas and writes "null" for null entries, so [5, null, "x"] yields
     * "5,null,x". A null collection gives an empty string.
     */
    private String getFields(Collection<?> fields)
    {
        if(fields==null)
        {
            return "";
        }
        StringBuffer result = new StringBuffer();
        boolean first = true;
        for(Object field:fields)
        {
            if(first)
            {
                first =false;
            }
            else
            {
                result.append(",");
            }
            if(field!=null && field.toString()!=null)
            {
                result.append(field.toString());
            }
            else
            {
                result.append("null");
            }
        }
        return result.toString();
    }

    public int update() throws PssInternalException
    {
        try
        {
            m_statement = m_connection.createStatement();
            int affected = m_statement.executeUpdate(m_sql);
            return affected;
        }
        catch (Exception e)
        {
            throw new InfraException(e, "query failed: " + m_sql);
        }
    }

    private void mySetObject(Object value, int bindIndex) throws SQLException
    {
        boolean isOracle = false;
        // The pool type is looked up again for every bound value, and only the exact string
        // "oracle" selects the Oracle path.
        if (m_manager.getPoolType(m_poolName).equals("oracle"))
        {
            isOracle = true;
        }
        // The cast to OraclePreparedStatement expects the Oracle pool's driver to return that
        // statement type.
        if (isOracle && value instanceof Timestamp)
        {
            Timestamp t = (Timestamp) value;
            ((OraclePreparedStatement) m_statementPrepared).setDATE(bindIndex,
                    new DATE(t));
        }
        else
        {
            m_statementPrepared.setObject(bindIndex, value);
        }
    }

    /**
     * Closes the plain statement before the prepared one.
     */
    public void close() throws PssInternalException
    {
        if (m_statement != null)
        {
            try
            {
                m_statement.close();
            }
            catch (Exception e)
            {
                throw new InfraException(e, "closing statement failed: "
                        + m_sql);
            }
        }
        if (m_statementPrepared != null)
        {
            try
            {
                m_statementPrepared.close();
            }
            catch (Exception e)
            {
                throw new InfraException(e, "closing statement failed: "
                        + m_sql);
            }
        }
    }

    /**
     * Returns the prepared statement if one was created, otherwise the plain one, or null before
     * any execute call.
     */
    public Statement getStatement()
    {
        if (m_statementPrepared != null)
        {
            return m_statementPrepared;
        }
        return m_statement;
    }

}
