/*
 * Picks the SqlDatabaseType parser for a JDBC URL by its prefix.
 */
package com.sydalia.javaperf.sql;

public class JdbcSqlDatabaseFacroty {
	
	
	/**
	 * Matching is case-sensitive; the URL must not be null, and an unknown prefix returns null, so
	 * callers must check the result.
	 */
	public static SqlDatabaseType getType(String jdbcUrl){
		if(jdbcUrl.startsWith(SybaseSqlDatabaseType.JDBC_PREFIX)){
			return new SybaseSqlDatabaseType(jdbcUrl);
		}else if(jdbcUrl.startsWith(Db2SqlDatabaseType.JDBC_PREFIX)){
			return new Db2SqlDatabaseType(jdbcUrl);
		}else if(jdbcUrl.startsWith(SqlServerJtdsSqlDatabaseType.JDBC_PREFIX)){
			return new SqlServerJtdsSqlDatabaseType(jdbcUrl);
		}else if(jdbcUrl.startsWith(SqlServerSqlDatabaseType.JDBC_PREFIX)){
			return new SqlServerSqlDatabaseType(jdbcUrl);
		}else if(jdbcUrl.startsWith(OracleSqlDatabaseType.JDBC_PREFIX)){
			return new OracleSqlDatabaseType(jdbcUrl);
		}else{
			return null;	
		}
	}

}
