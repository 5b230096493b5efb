package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL Server (2005 and later) partitioning by date: each partitioned table has a partition
 * function "&lt;table&gt;_PARTITION_FUNC" (RANGE RIGHT on datetime) and a partition scheme
 * "&lt;table&gt;_PARTITION_SCHEMA" mapping every partition to the PRIMARY filegroup.
 */
public class PartitionUtilitySQLServer
{
	public static final String PF_SUFFIX = "_PARTITION_FUNC";
	public static final String PS_SUFFIX = "_PARTITION_SCHEMA";
	public static final String FILE_GROUP = "[PRIMARY]";

	private Connection m_con;

	public PartitionUtilitySQLServer(Connection con)
	{
		m_con = con;
	}

	/**
	 * The locks, one per partition scheme, shared with the partition handlers of this JVM.
	 */
	public PartitionSyncObjects getLockManager()
	{
		// This is a static field shared by the class, so utilities made per connection still lock
		// on the same objects.
		return PartitionHandler.s_syncObjects;
	}

	/**
	 * Marks the filegroup used by the next partition of the scheme (needed before each split).
	 */
	public void addNextUseFileGroup(String psName) throws PssInternalException
	{
		// SQL Server refuses SPLIT RANGE on a scheme that has no NEXT USED filegroup. Every
		// partition here goes to PRIMARY.
		String sql = "ALTER PARTITION SCHEME " + psName + " NEXT USED " + FILE_GROUP;
		Statement stmt = null;
		try
		{
			stmt = m_con.createStatement();
			stmt.execute(sql);
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Unable to run " + sql);
		}
		finally
		{
			try
			{
				// A failure on close is ignored so that it cannot hide the exception from the
				// statement.
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e)
			{
				// nothing to do
			}
		}
	}

	/**
	 * True for SQL Server 2005 (version 9) or later. The version is the major number ("9") or a
	 * product version ("9.00.1399.06").
	 */
	public static boolean isSQL2005(String version, String dbms)
	{
		if (dbms == null || !dbms.equalsIgnoreCase("mssql") || version == null)
			return false;
		// Only the leading digits count: "9.00.1399.06" gives 9, "10.50" gives 10, and a version
		// that starts with a non-digit gives false.
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end)))
			end++;
		if (end == 0)
			return false;
		try
		{
			return Integer.parseInt(version.substring(0, end)) >= 9;
		}
		catch (NumberFormatException e)
		{
			// A run of digits too long for an int ends here and counts as older than 2005.
			return false;
		}
	}

	/**
	 * Tables are partitioned by functions and schemes on SQL Server 2005 or later.
	 */
	public static boolean isCompositePartition(String version, String dbms)
	{
		return isSQL2005(version, dbms);
	}

	public static boolean isCompositePartition(String version, String dbms, boolean usePartitions)
	{
		return usePartitions && isCompositePartition(version, dbms);
	}

	public static String getPFCreateByDateStmt(String dbms, String version, String tableName, String delimiter, String indentation,
			boolean inScript)
	{
		// Other DBMSs and older versions get an empty string, never null.
		if (!isSQL2005(version, dbms))
			return "";
		String pf = tableName + PF_SUFFIX;
		StringBuffer sqlText = new StringBuffer();
		// IF NOT EXISTS lets the statement run again without error. The function starts with no
		// boundaries, so the table is one partition until boundaries are split in.
		sqlText.append(indentation).append("IF NOT EXISTS (SELECT 1 FROM sys.partition_functions WHERE name = '").append(pf).append("') ")
			.append("CREATE PARTITION FUNCTION ").append(pf).append(" (datetime) AS RANGE RIGHT FOR VALUES ()");
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}

	public static String getPSCreateByDateStmt(String dbms, String version, String tableName, String delimiter, String indentation,
			boolean inScript)
	{
		if (!isSQL2005(version, dbms))
			return "";
		String ps = tableName + PS_SUFFIX;
		StringBuffer sqlText = new StringBuffer();
		// The scheme names the function, so the function statement has to run first.
		sqlText.append(indentation).append("IF NOT EXISTS (SELECT 1 FROM sys.partition_schemes WHERE name = '").append(ps).append("') ")
			.append("CREATE PARTITION SCHEME ").append(ps).append(" AS PARTITION ").append(tableName).append(PF_SUFFIX)
			.append(" ALL TO (").append(FILE_GROUP).append(")");
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}

	public static String getPSDropStmt(String dbms, String version, String tableName, String delimiter, String indentation,
			boolean inScript)
	{
		if (!isSQL2005(version, dbms))
			return "";
		String ps = tableName + PS_SUFFIX;
		StringBuffer sqlText = new StringBuffer();
		// Drop the scheme before the function, because SQL Server will not drop a function that a
		// scheme still uses.
		sqlText.append(indentation).append("IF EXISTS (SELECT 1 FROM sys.partition_schemes WHERE name = '").append(ps).append("') ")
			.append("DROP PARTITION SCHEME ").append(ps);
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}

	public static String getPFDropStmt(String dbms, String version, String tableName, String delimiter, String indentation,
			boolean inScript)
	{
		if (!isSQL2005(version, dbms))
			return "";
		String pf = tableName + PF_SUFFIX;
		StringBuffer sqlText = new StringBuffer();
		sqlText.append(indentation).append("IF EXISTS (SELECT 1 FROM sys.partition_functions WHERE name = '").append(pf).append("') ")
			.append("DROP PARTITION FUNCTION ").append(pf);
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}
}
