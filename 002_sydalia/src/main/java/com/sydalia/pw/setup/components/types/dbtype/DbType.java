package com.sydalia.pw.setup.components.types.dbtype;

import com.sydalia.shared.util.collection.Code;

/**
 * The DBMS that holds the performance warehouse; its code is the "dbms-type" value, which
 * FactoryDbType resolves.
 */
public abstract class DbType extends Code
{
	/**
	 * Each subclass fixes its own code.
	 */
	protected DbType(String code)
	{
		super(code);
	}
}
