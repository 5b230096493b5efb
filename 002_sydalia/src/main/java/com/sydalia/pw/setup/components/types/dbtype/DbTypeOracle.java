package com.sydalia.pw.setup.components.types.dbtype;

/**
 * An Oracle performance warehouse.
 */
public class DbTypeOracle extends DbType
{
	public DbTypeOracle()
	{
		// Matched against the "dbms-type" value.
		super("oracle");
	}
}
