package com.sydalia.sqlserver.setup.components.types.authentication;

/**
 * SQL Server authentication: the collector connects with a SQL Server user and password.
 */
public class SqlServerAuthenticationSql extends SqlServerAuthentication
{
	public SqlServerAuthenticationSql()
	{
		// "SQL" is the code that identifies SQL Server authentication among the authentication
		// types.
		super("SQL");
	}
}
