package com.sydalia.fs.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;

/**
 * Connections of the Foresight focal point to the performance warehouse, through the "pw" pool.
 */
public class PWUtil
{
	/**
	 * @return a connection that turns the {pss ...} commands of its statements into the
	 *         database's SQL, as the report queries write them
	 */
	public static Connection getPWConnection() throws ConnectionPoolException
	{
		// Every connection taken here goes back through freePWConnection; the callers free it in a
		// finally block.
		return ConnectionManager.getInstance().getConnection(ConnectionPoolsDefinition.PW_POOL, true);
	}

	public static void freePWConnection(Connection con)
	{
		try
		{
			ConnectionManager.getInstance().freeConnection(ConnectionPoolsDefinition.PW_POOL, con);
		}
		catch (ConnectionPoolException e)
		{
			// A connection that cannot be freed is only logged, so the caller's finally block
			// never throws over its own result or exception.
			ForesightLogger.log(e, ForesightLogger.WARN, "-1", "Unable to free a PW connection.");
		}
	}

	/**
	 * @return the DBMS type of the warehouse, such as "oracle" or "mssql"
	 */
	public static String getPWConnectionType() throws ConnectionPoolException
	{
		return ConnectionManager.getInstance().getPoolType(ConnectionPoolsDefinition.PW_POOL);
	}

	/**
	 * @return the user that owns the warehouse schema
	 */
	public static String getPWConnectionUserName() throws ConnectionPoolException
	{
		return ConnectionManager.getInstance().getPoolUserName(ConnectionPoolsDefinition.PW_POOL);
	}

	/**
	 * Binds a timestamp, or SQL NULL for null.
	 */
	public static void setTimestamp(PreparedStatement pstmt, int index, Timestamp value) throws SQLException
	{
		if (value == null)
			pstmt.setNull(index, Types.TIMESTAMP);
		else
			pstmt.setTimestamp(index, value);
	}

	/**
	 * Binds a value, or SQL NULL for null.
	 */
	public static void setObject(PreparedStatement pstmt, int index, Object value) throws SQLException
	{
		if (value == null)
			pstmt.setNull(index, Types.VARCHAR);
		else
			pstmt.setObject(index, value);
	}
}
