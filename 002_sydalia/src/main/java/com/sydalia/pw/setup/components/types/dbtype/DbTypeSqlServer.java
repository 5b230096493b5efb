package com.sydalia.pw.setup.components.types.dbtype;

/**
 * A SQL Server performance warehouse.
 */
public class DbTypeSqlServer extends DbType
{
	public DbTypeSqlServer()
	{
		// Matched against the "dbms-type" value.
		super("mssql");
	}
}
