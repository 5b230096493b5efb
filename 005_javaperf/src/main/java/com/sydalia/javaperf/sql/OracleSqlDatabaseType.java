package com.sydalia.javaperf.sql;

public class OracleSqlDatabaseType implements SqlDatabaseType{
	private String m_databseName = null;
	private String m_databaseServer = null;
	public static final String JDBC_PREFIX = "jdbc:oracle:thin:@";
	
	public OracleSqlDatabaseType(String jdbcUrl) {
		int endServerIndex;
		if(jdbcUrl.indexOf(":") != -1){
			// The database name is the text after the last colon or slash, e.g.
			// "jdbc:oracle:thin:@dbhost:1521:ORCL" gives "ORCL".
			m_databseName = jdbcUrl.substring(Math.max(jdbcUrl.lastIndexOf(":"), jdbcUrl.lastIndexOf("/")) + 1);
		}
		if(jdbcUrl.indexOf(JDBC_PREFIX) != -1){
			// For that URL the server is "dbhost", the text between the prefix (and any "//") and the next colon.
			int startServerIndex = JDBC_PREFIX.length();
			if(jdbcUrl.startsWith("//", startServerIndex)){
				startServerIndex += 2;
			}
			endServerIndex = jdbcUrl.indexOf(":", startServerIndex + 1);
			if(endServerIndex != -1){
				m_databaseServer = jdbcUrl.substring(startServerIndex, endServerIndex);
			}
		}
	}

	public String getDatabaseProductName() {
		return "oracle";
	}

	public String getDatabaseServer() {
		return m_databaseServer;
	}

	public String getDatabaseName() {
		return m_databseName;
	}
}
