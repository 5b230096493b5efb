/*
 * SQL Server support for DBUtility. The edition comes from serverproperty('Edition'), and
 * partitions are used only when isEnterpriseEdition holds and PartitionUtilitySQLServer.isSQL2005
 * accepts the product version from the JDBC metadata. Free space is checked by running the
 * checkVolumeFreeSpace procedure. Because isPartitionEnabled is always true, isEnterpriseEdition
 * rests on the edition text and the registry flag alone.
 */
package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLSeverUtility extends DBUtility
{
	public static final String QUERY_DATABASE_EDITION = "select cast (serverproperty ('Edition') as varchar)";
	public static final String QUERY_VOLUME_FREE_SPACE = "exec checkVolumeFreeSpace";

	/* (non-Javadoc)
	 * @see com.sydalia.shared.dbms.dbUtility.DBUtility#getDBEditionQuery()
	 */
	public String getDBEditionQuery()
	{
		return QUERY_DATABASE_EDITION;
	}
	/* (non-Javadoc)
	 * @see com.sydalia.shared.dbms.dbUtility.DBUtility#checkUsePartition(java.sql.Connection)
	 */
	protected boolean checkUsePartition(Connection conn) throws SQLException, ConnectionPoolException, PssInternalException 
	{
		ConnectionManager cm = null;
		Connection connection = null;
		DatabaseMetaData dbData = null;
		try 
		{
			if(conn==null)
			{
				cm = ConnectionManager.getInstance();
				connection = cm.getConnection("pw");
				// The connection is already borrowed before this check, so when it throws, the
				// finally block still frees it because cm is set.
				if(!cm.isPoolDefined("pw"))
				{
					throw new ConnectionPoolException("ERROR connection pool name pw is not defined in pools defintion");
				}
				dbData = connection.getMetaData();
				String dbVersion = dbData.getDatabaseProductVersion();
				// isEnterpriseEdition is synchronized and caches its answer in a static field, so
				// later calls skip both queries.
				return ( isEnterpriseEdition(connection) && PartitionUtilitySQLServer.isSQL2005(dbVersion, "mssql"));
			}
			else
			{
				dbData = conn.getMetaData();
				String dbVersion = dbData.getDatabaseProductVersion();
				return ( isEnterpriseEdition(conn) && PartitionUtilitySQLServer.isSQL2005(dbVersion, "mssql"));
			}
		} 
		catch (ConnectionPoolException cpe) 
		{
			throw new ConnectionPoolException("ERROR unable to get pool information.", cpe);
		} 
		finally 
		{
			if ( cm != null ) {
				cm.freeConnection(connection);
				connection = null;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.dbms.dbUtility.DBUtility#checkVolumeFreeSize(java.sql.Connection, int, int)
	 */
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB) 
	{
		ConnectionManager cm = null;
		Statement stmt = null;
		ResultSet rset = null;
		StringBuffer query = new StringBuffer(QUERY_VOLUME_FREE_SPACE);
		// For 100 and 4000 the query becomes "exec checkVolumeFreeSpace 100,4000".
		query.append(" " + logSizeNeededMB + "," + dataSizeNeededMB);
		try 
		{
			if(conn==null)
			{
				cm = ConnectionManager.getInstance();
				// The parameter is reassigned to the borrowed connection; cm being non-null is
				// what marks it for freeing in finally.
				conn = cm.getConnection("pw");
				if(!cm.isPoolDefined("pw"))
				{
					throw new ConnectionPoolException("ERROR connection pool name pw is not defined in pools defintion");
				}
			}
			stmt = conn.createStatement();
			rset = stmt.executeQuery(query.toString());
			rset.next();
			// Only the exact string "true" gives true. If there is no row or the value is null, an
			// exception is thrown, and the catch turns it into true.
			if(rset.getString(1).equals("true"))
				return true;
			else
				return false;
		} 
		catch (Throwable cpe) 
		{
			// if the free space could not be checked, assume there is enough space
			cpe.printStackTrace();
			return true;
		} 
		finally 
		{
			if ( cm != null ) {
				cm.freeConnection(conn);
				conn = null;
			}
		}
	}
	
	public static void main(String[] args)throws Exception 
	{
		SQLSeverUtility su = new SQLSeverUtility();
		// Runs the check with a borrowed connection, 100 MB of log and 4000 MB of data, and
		// ignores the result.
		su.checkVolumeFreeSize(null, 100, 4000);
	}
	
	public boolean isPartitionEnabled(Connection conn)
	{
		return true;
	}
}
