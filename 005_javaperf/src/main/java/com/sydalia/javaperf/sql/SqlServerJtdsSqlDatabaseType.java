package com.sydalia.javaperf.sql;

public class SqlServerJtdsSqlDatabaseType implements SqlDatabaseType{
	private String m_databseName = null;
	private String m_databaseServer = null;
	public static final String JDBC_PREFIX = "jdbc:jtds:sqlserver://";
	public SqlServerJtdsSqlDatabaseType(String jdbcUrl) {
		int endServerIndex;
		if(jdbcUrl.indexOf(JDBC_PREFIX) != -1){
			endServerIndex = jdbcUrl.indexOf(";", JDBC_PREFIX.length() + 1);
			if(endServerIndex != -1){
				m_databaseServer = jdbcUrl.substring(JDBC_PREFIX.length(), endServerIndex);
			}
		}
		// Relies on the server found above; when it is null the prefix contains the text "null".
		String instanceNamePrefix = JDBC_PREFIX + m_databaseServer + "/";
		// With the example the database name is taken from the text after "host:1433/db/" and so
		// depends on what follows.
		int endInstanceIdex = jdbcUrl.indexOf(";", instanceNamePrefix.length());
		if(endInstanceIdex != -1){
			m_databseName = jdbcUrl.substring(instanceNamePrefix.length(), endInstanceIdex);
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
