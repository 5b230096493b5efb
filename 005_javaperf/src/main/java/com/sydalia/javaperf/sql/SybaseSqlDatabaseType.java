/*
 * Parses a Sybase JDBC URL into server and database name; each stays null when its marker is
 * missing.
 */
package com.sydalia.javaperf.sql;

public class SybaseSqlDatabaseType implements SqlDatabaseType{
	private String m_databseName = null;
	private String m_databaseServer = null;
	public static final String JDBC_PREFIX = "jdbc:sybase:Tds:";
	
	public SybaseSqlDatabaseType(String jdbcUrl) {
		int endServerIndex;
		// For "jdbc:sybase:Tds:dbhost:5000/sales" the name is "sales", after the last slash.
		if(jdbcUrl.indexOf("/") != -1){
			m_databseName = jdbcUrl.substring(jdbcUrl.lastIndexOf("/") + 1);
		}
		if(jdbcUrl.indexOf(JDBC_PREFIX) != -1){
			// The server runs to the next colon after the prefix, "dbhost" here.
			endServerIndex = jdbcUrl.indexOf(":", JDBC_PREFIX.length() + 1);
			if(endServerIndex != -1){
				m_databaseServer = jdbcUrl.substring(JDBC_PREFIX.length(), endServerIndex);
			}
		}
	}

	public String getDatabaseProductName() {
		return "sybase";
	}

	public String getDatabaseServer() {
		return m_databaseServer;
	}

	public String getDatabaseName() {
		return m_databseName;
	}
}
