package com.sydalia.shared.dbms.dbUtility;

import java.sql.Connection;

/**
 * HSQLDB, the platform's own database: it has no editions and no partitions, so the warehouse
 * tables on it are used without partitions.
 */
public class HsqlUtility extends DBUtility
{
	/**
	 * HSQLDB has no editions, so the edition query is answered with the version query.
	 */
	public static final String QUERY_VERSION = "VALUES DATABASE_VERSION()";

	public String getDBEditionQuery()
	{
		return QUERY_VERSION;
	}

	protected boolean checkUsePartition(Connection conn)
	{
		return false;
	}

	/**
	 * Always reports enough free space, because no volume size check is made on HSQLDB.
	 */
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB)
	{
		return true;
	}

	public boolean isPartitionEnabled(Connection conn)
	{
		return false;
	}
}
