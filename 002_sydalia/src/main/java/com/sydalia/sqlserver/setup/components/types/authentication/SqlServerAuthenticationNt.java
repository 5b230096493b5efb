package com.sydalia.sqlserver.setup.components.types.authentication;

/**
 * Windows (NT) authentication: the collector connects with the OS user's credentials.
 */
public class SqlServerAuthenticationNt extends SqlServerAuthentication
{
	public SqlServerAuthenticationNt()
	{
		// "NT" is the code that identifies Windows authentication among the SQL Server
		// authentication types.
		super("NT");
	}
}
