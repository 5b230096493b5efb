/*
 * DB2 UDB support for DBUtility. Its edition query is SELECT 1 from SYSIBM.SYSDUMMY1, so
 * getDatabaseEdition caches that value. checkUsePartition defers to isEnterpriseEdition, while
 * isPartitionEnabled and checkVolumeFreeSize return true without querying.
 */
package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;

public class UdbUtility extends DBUtility
{
	public static final String QUERY_IS_ALIVE = "SELECT 1 FROM SYSIBM.SYSDUMMY1";

	/* (non-Javadoc)
	 * @see com.sydalia.shared.dbms.dbUtility.DBUtility#getDBEditionQuery()
	 */
	public String getDBEditionQuery()
	{
		return QUERY_IS_ALIVE;
	}
	

	protected boolean checkUsePartition(Connection conn) throws SQLException, ConnectionPoolException, PssInternalException
	{
		return isEnterpriseEdition(conn);
	}
	
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB)
	{
		//TODO UDB - implement a check for available space
		return true;
	}

	public boolean isPartitionEnabled(Connection conn)
	{
		return true;
	}

}
