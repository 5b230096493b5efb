package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Per-database helper. The cached results are static, so they are shared by every subclass
 * instance in the process.
 */
public abstract class DBUtility {

	public static Boolean m_usePartition = null;
	public static Boolean m_enterpriseEdition = null;
	public static String m_databaseEdition = null;

	/**
	 * Returns null for any type other than "oracle", "mssql", "udb" or "hsql"; a null dbType throws
	 * NullPointerException.
	 */
	public static DBUtility handlerFactory(String dbType) {

	DBUtility instance = null;
	if (dbType.equals("oracle")) {
		instance = new OracleUtility();
	}
	else if (dbType.equals("mssql")) {
		instance = new SQLSeverUtility();
	}
	else if (dbType.equals("udb")) {
		instance = new UdbUtility();
	}
	else if (dbType.equals("hsql")) {
		instance = new HsqlUtility();
	}

	return instance;
	}

	/**
	 * Determine if the PW is enterprise edition or not.
	 * @return <code>true</code> if the built in PW database is enterprise edition, otherwise <code>false</code>.
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 * @throws PssInternalException 
	 */	
	public synchronized boolean isEnterpriseEdition(Connection conn) throws SQLException, ConnectionPoolException, PssInternalException
	{
		// Cached after the first call; later calls ignore conn and never query again.
		if(m_enterpriseEdition != null)
			return m_enterpriseEdition.booleanValue();
		else
		{
			String edition = getDatabaseEdition(conn);

			// Both a banner containing "Enterprise Edition" (case-insensitive) and the registry
			// flag set to "true" are needed before the partition option is checked at all.
			if( EnhancedString.upper(edition).indexOf(EnhancedString.upper(ENTERPRISE_EDITION)) > -1 && 
					QuickRegistry.getValue(IS_PW_USE_PARTITIONS_ON_VERSION_8).equals("true"))
			{
				if(isPartitionEnabled(conn))
					m_enterpriseEdition = Boolean.valueOf(true);
				else
					m_enterpriseEdition = Boolean.valueOf(false);	
			}
			else
				m_enterpriseEdition = Boolean.valueOf(false);
			return m_enterpriseEdition.booleanValue();
		}
	}

	/**
	 * Not synchronized, unlike its callers; the edition text is cached statically once found.
	 */
	public String getDatabaseEdition(Connection conn) throws SQLException, ConnectionPoolException 
	{

		if(m_databaseEdition != null)
			return m_databaseEdition;

		Statement stmt = null;
		ResultSet rset = null;
		ConnectionManager cm = null;
		Connection connection = null;
		try 
		{
			// With no caller connection, one is borrowed from the "pw" pool and returned in
			// finally; a caller's connection is left open.
			if(conn==null)
			{
				cm = ConnectionManager.getInstance();
				connection = cm.getConnection("pw");
				stmt = connection.createStatement();
			}
			else
				stmt = conn.createStatement();
			rset = stmt.executeQuery(getDBEditionQuery());
			// On an empty result nothing is cached, so null is returned and the next call queries
			// again.
			if(rset.next()) 
			{
				m_databaseEdition = rset.getString(1);
			}
			return m_databaseEdition;
		} 
		catch (ConnectionPoolException cpe) 
		{
			throw new ConnectionPoolException("ERROR unable to get pool information.", cpe);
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

			if ( cm != null ) {
				cm.freeConnection(connection);
				connection = null;
			}
		}
	}
	
	public abstract String getDBEditionQuery();
	public abstract boolean isPartitionEnabled(Connection conn);

	/**
	 * Determine if the built in PW database can use partitions; the result is cached after the first check.
	 * @return <code>true</code> if the built in PW database is configured to use partitions, otherwise <code>false</code>.
	 * @throws SQLException
	 * @throws PssInternalException 
	 */
	public synchronized boolean isUsedPartition(Connection conn) throws SQLException, PssInternalException 
	{
		// Cached on first call; the first conn passed decides the answer for the whole process.
		if(m_usePartition != null)
			return m_usePartition.booleanValue();

		m_usePartition = Boolean.valueOf(checkUsePartition(conn));
		return m_usePartition.booleanValue();
	}
	/**
	 * Each db must implement checkUsePartition.
	 * @throws PssInternalException 
	 */	
	protected abstract boolean checkUsePartition(Connection conn) throws SQLException, ConnectionPoolException, PssInternalException;

	/**
	 * Each db must implement checkVolumeFreeSize.
	 */		
	protected abstract boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB) throws SQLException, ConnectionPoolException, PssInternalException;
		
	
	public static final String IS_PW_USE_PARTITIONS_ON_VERSION_8 = "registry/products/pw/upgrade/parameters/use-partitions-on-version-8_0";
	public static String ENTERPRISE_EDITION = "Enterprise Edition";
}
