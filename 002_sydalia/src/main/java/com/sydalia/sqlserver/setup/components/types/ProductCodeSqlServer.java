/*
 * Identifies the SQL Server product by the code "SQ" and ties it to the technology constant held
 * in RegisteredProductSqlServer and to a fixed product folder name. Each method returns a fixed
 * value.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class ProductCodeSqlServer extends ProductCode
{
	public ProductCodeSqlServer()
	{
		super("SQ");
	}

	/**
	 * @see com.sydalia.infra.setup.core.types.ProductCode#getTechnologyCode()
	 */
	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		// The folder name is a constant string, so it stays the same for every installation.
		return "sql-server";
	}
}
