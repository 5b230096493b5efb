package com.sydalia.alerts.custom.exportImport.db;

import com.sydalia.shared.connectionpool.ConnectionManager;

import java.sql.Connection;

/**
 * Connections of the export, import and clean of custom alerts, taken from the "pw" pool of the
 * server the command runs on. A failure stops the command with a RuntimeException, as the callers
 * do.
 */
public class ConnectionHelper
{
	private static final String POOL_NAME = "pw";

	public static Connection getConnection(boolean autoCommit)
	{
		try
		{
			Connection conn = ConnectionManager.getInstance().getConnection(POOL_NAME);
			// This is set on every take because closeConnection puts auto-commit back to true.
			conn.setAutoCommit(autoCommit);
			return conn;
		}
		catch (Exception e)
		{
			// Checked pool and SQL errors become unchecked, so the commands stop without declaring
			// them.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands the connection back to the pool, in auto-commit mode again.
	 */
	public static void closeConnection(Connection conn)
	{
		try
		{
			// The mode is reset before freeing, so the next user gets auto-commit unless it asks
			// otherwise.
			conn.setAutoCommit(true);
			ConnectionManager.getInstance().freeConnection(conn);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void commitNCloseConnection(Connection conn)
	{
		try
		{
			// If the commit fails, the connection is still returned before the error is thrown.
			conn.commit();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			closeConnection(conn);
		}
	}
}
