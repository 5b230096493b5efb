/*
 * Oracle support for DBUtility. The edition is read from the v$version banner, and the
 * partitioning option is read from v$option. checkUsePartition defers to the inherited
 * isEnterpriseEdition, which calls isPartitionEnabled only when the banner holds the enterprise
 * text and the registry flag is "true". The free-space check returns true without querying.
 */
package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleUtility extends DBUtility
{
	public static final String QUERY_DATABASE_EDITION = "select BANNER from v$version";
	public static final String QUERY_PARTITION_ENABLED = "select value from v$option where parameter='Partitioning'";

	public String getDBEditionQuery()
	{
		return QUERY_DATABASE_EDITION;
	}

	protected boolean checkUsePartition(Connection conn) throws SQLException, ConnectionPoolException, PssInternalException 
	{
		return isEnterpriseEdition(conn);
	}
	
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB) 
	{
		//TODO Oracle - implement a check for available space
		return true;
	}

	public boolean isPartitionEnabled(Connection conn)
	{
		Statement stmt = null;
		ResultSet rset = null;
		ConnectionManager cm = null;
		Connection connection = null;
		try
		{
			// With no caller connection, one is borrowed from the "pw" pool; cm being set marks
			// that it must be returned.
			if(conn==null)
			{
				cm = ConnectionManager.getInstance();
				connection = cm.getConnection("pw");
				stmt = connection.createStatement();
			}
			else
				stmt = conn.createStatement();
			rset = stmt.executeQuery(QUERY_PARTITION_ENABLED);
			// The "TRUE" default makes a missing row count as enabled. Only a value equal to
			// "FALSE", ignoring case, gives false; for example "false" gives false, while "TRUE"
			// or no row gives true.
			String value = "TRUE";
			if(rset.next()) 
			{
				value = rset.getString(1);
			}
			if(!value.equalsIgnoreCase("FALSE"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception cpe) 
		{
			// if we could not obtain information about the database/check
			// default behavior is to use partitions
			return true;
		}
		finally 
		{
			if (rset != null) {
				try {
					rset.close();
				} catch ( SQLException sq ){}
			}
			if ( stmt != null ) 
			{
				try {
					stmt.close();
				} catch ( SQLException sq ){}
			}

			// A connection passed in by the caller is never returned to the pool here.
			if ( cm != null ) {
				cm.freeConnection(connection);
				connection = null;
			}
		}
	}

}
