/*
 * Parses a DB2 JDBC URL into server and database name; each stays null when its marker is missing.
 */
package com.sydalia.javaperf.sql;

public class Db2SqlDatabaseType implements SqlDatabaseType{
	private String m_databseName = null;
	private String m_databaseServer = null;
	public static final String JDBC_PREFIX = "jdbc:db2://";

	public Db2SqlDatabaseType(String jdbcUrl) {
		int endServerIndex;
		if(jdbcUrl.indexOf("/") != -1){
			m_databseName = jdbcUrl.substring(jdbcUrl.lastIndexOf("/") + 1);
		}
		if(jdbcUrl.indexOf(JDBC_PREFIX) != -1){
			// The server runs from the prefix end to the next colon, "dbhost" here; without a port
			// colon it stays null.
			endServerIndex = jdbcUrl.indexOf(":", JDBC_PREFIX.length() + 1);
			if(endServerIndex != -1){
				m_databaseServer = jdbcUrl.substring(JDBC_PREFIX.length(), endServerIndex);
			}
		}
	}

	public String getDatabaseProductName() {
		return "db2";
	}

	public String getDatabaseServer() {
		return m_databaseServer;
	}

	public String getDatabaseName() {
		return m_databseName;
	}
}
