/*
 * Parses a SQL Server JDBC URL into a server and a database name; each stays null if its marker is
 * absent.
 */
package com.sydalia.javaperf.sql;

public class SqlServerSqlDatabaseType implements SqlDatabaseType{
	private String m_databseName = null;
	private String m_databaseServer = null;
	public static final String JDBC_PREFIX = "jdbc:sqlserver://";
	public SqlServerSqlDatabaseType(String jdbcUrl) {
		int endServerIndex;
		String instanceNamePrefix = ";databaseName=";
		// The name is everything after ";databaseName=", up to the next ";" if any.
		if(jdbcUrl.indexOf(instanceNamePrefix) != -1){
			int nameStart = jdbcUrl.indexOf(instanceNamePrefix) + instanceNamePrefix.length();
			int nameEnd = jdbcUrl.indexOf(";", nameStart);
			m_databseName = nameEnd == -1 ? jdbcUrl.substring(nameStart) : jdbcUrl.substring(nameStart, nameEnd);
		}
		if(jdbcUrl.indexOf(JDBC_PREFIX) != -1){
			endServerIndex = jdbcUrl.indexOf(";", JDBC_PREFIX.length() + 1);
			if(endServerIndex != -1){
				m_databaseServer = jdbcUrl.substring(JDBC_PREFIX.length(), endServerIndex);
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
