/*
 * Parses a jTDS SQL Server JDBC URL; the server is the text after the prefix up to the first "/"
 * or ";", port included.
 */
package com.sydalia.javaperf.sql;

public class SqlServerJtdsSqlDatabaseType implements SqlDatabaseType{
	private String m_databseName = null;
	private String m_databaseServer = null;
	public static final String JDBC_PREFIX = "jdbc:jtds:sqlserver://";
	public SqlServerJtdsSqlDatabaseType(String jdbcUrl) {
		int endServerIndex;
		if(jdbcUrl.indexOf(JDBC_PREFIX) != -1){
			// Properties start at the first ";"; with none, the URL end bounds both parts.
			int endInstanceIdex = jdbcUrl.indexOf(";", JDBC_PREFIX.length());
			if(endInstanceIdex == -1){
				endInstanceIdex = jdbcUrl.length();
			}
			endServerIndex = jdbcUrl.indexOf("/", JDBC_PREFIX.length());
			if(endServerIndex == -1 || endServerIndex > endInstanceIdex){
				endServerIndex = endInstanceIdex;
			}
			m_databaseServer = jdbcUrl.substring(JDBC_PREFIX.length(), endServerIndex);
			// The database name is the text between the "/" after the server and the first ";".
			if(endServerIndex < endInstanceIdex){
				m_databseName = jdbcUrl.substring(endServerIndex + 1, endInstanceIdex);
			}
		}
	}

	public String getDatabaseProductName() {
		return "sql server";
	}

	public String getDatabaseServer() {
		return m_databaseServer;
	}

	public String getDatabaseName() {
		return m_databseName;
	}
}
