package com.sydalia.shared.loader.productDirectLoad;

import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Inserts the rows of one table given as text values, in the order of the columns.
 * <ul>
 * <li>single commit (default): one commit when the table is finished, else one per row;</li>
 * <li>single inserts: each row is inserted at once instead of in one batch;</li>
 * <li>ignore duplicates: a row whose key exists already is skipped (implies single inserts).</li>
 * </ul>
 */
public class ProductTableLoader
{
	private final Connection m_con;
	private final String m_poolName;
	private final String m_tableName;
	private final PreparedStatement m_pstmt;
	private final int m_columns;

	private boolean m_singleCommit = true;
	private boolean m_ignoreDups = false;
	private boolean m_singleInserts = false;
	private int m_rows = 0;
	private int m_batched = 0;

	public ProductTableLoader(Connection con, String poolName, String tableName, List<Object> columns) throws PwLoadException
	{
		m_con = con;
		m_poolName = poolName;
		m_tableName = tableName;
		m_columns = columns.size();
		// Example: columns [A, B] of table T give INSERT INTO T (A, B) VALUES (?, ?).
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(tableName).append(" (");
		StringBuffer values = new StringBuffer();
		for (int i = 0; i < m_columns; i++)
		{
			if (i > 0)
			{
				sql.append(", ");
				values.append(", ");
			}
			sql.append(columns.get(i));
			values.append("?");
		}
		sql.append(") VALUES (").append(values).append(")");
		try
		{
			// Auto-commit off, so finish and close decide what is committed or rolled back.
			m_con.setAutoCommit(false);
			m_pstmt = m_con.prepareStatement(sql.toString());
		}
		catch (SQLException e)
		{
			throw new PwLoadException("Cannot prepare the insert into " + tableName + ": " + e.getMessage(), e);
		}
	}

	public void setSingleCommit(boolean singleCommit)
	{
		m_singleCommit = singleCommit;
	}

	public void setIgnoreDups(boolean ignoreDups)
	{
		m_ignoreDups = ignoreDups;
	}

	public void setSingleInserts(boolean singleInserts)
	{
		m_singleInserts = singleInserts;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	/** The rows inserted (or batched) so far. */
	public int getRowsCount()
	{
		return m_rows;
	}

	public void addRow(List<String> values) throws PwLoadException
	{
		// A wrong value count rejects the whole row before anything is bound.
		if (values.size() != m_columns)
			throw new PwLoadException("A row of " + m_tableName + " has " + values.size() + " values for " + m_columns + " columns");
		try
		{
			for (int i = 0; i < m_columns; i++)
			{
				String value = values.get(i);
				// Empty strings are stored as NULL, not as empty text.
				if (value == null || value.length() == 0)
					m_pstmt.setNull(i + 1, java.sql.Types.VARCHAR);
				else
					m_pstmt.setString(i + 1, value);
			}
			// Ignoring duplicates needs each row's own error, so it never batches; a commit per
			// row also needs the row sent at once.
			if (m_singleInserts || m_ignoreDups || !m_singleCommit)
			{
				insertOne();
				// Rows committed here are kept when close rolls back.
				if (!m_singleCommit)
					m_con.commit();
			}
			else
			{
				// Batched rows count in m_rows before they reach the database.
				m_pstmt.addBatch();
				m_batched++;
				m_rows++;
			}
		}
		catch (SQLException e)
		{
			throw new PwLoadException("Cannot insert a row into " + m_tableName + ": " + e.getMessage(), e);
		}
	}

	private void insertOne() throws SQLException
	{
		try
		{
			m_pstmt.executeUpdate();
			m_rows++;
		}
		catch (SQLException e)
		{
			// A skipped duplicate is not counted in m_rows.
			if (!m_ignoreDups || !isDuplicate(e))
				throw e;
		}
	}

	private boolean isDuplicate(SQLException e)
	{
		try
		{
			return ErrorCodesHolder.getInstance().isUniqueIndexSqlCode(null, m_poolName, e.getErrorCode());
		}
		catch (PssInternalException pe)
		{
			// When the error codes cannot be read, the error is not taken as a duplicate and is
			// thrown.
			return false;
		}
	}

	/**
	 * Runs the batched rows and commits.
	 */
	public void finish() throws PwLoadException
	{
		try
		{
			// Commits even when nothing was batched, for the rows inserted one by one.
			if (m_batched > 0)
				m_pstmt.executeBatch();
			m_batched = 0;
			m_con.commit();
		}
		catch (SQLException e)
		{
			throw new PwLoadException("Cannot load the rows of " + m_tableName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Drops what was not committed and releases the statement.
	 */
	public void close(boolean rollback)
	{
		try
		{
			// Errors are swallowed so that a close in a finally block does not hide the load's own
			// exception.
			if (rollback)
				m_con.rollback();
		}
		catch (SQLException e)
		{
			// nothing to do
		}
		try
		{
			m_pstmt.close();
		}
		catch (SQLException e)
		{
			// nothing to do
		}
	}
}
