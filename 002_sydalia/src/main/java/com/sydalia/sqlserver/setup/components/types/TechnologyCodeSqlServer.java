/*
 * Describes the SQL Server technology under the code "SQ", the same code the SQL Server product
 * passes to its own base class. The focal product lookup and every capability flag return fixed
 * answers, so no database state or call order affects them.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodeSqlServer extends TechnologyCode
{
	public TechnologyCodeSqlServer()
	{
		super("SQ");
	}
	
	/**
	 * Return the focal product code for this technology.
	 *
	 * @return the focal product code for this technology.
	 */
	@Override
	public ProductCode getFocalProductCode(final DbProxy dbProxy)
	{
		// The database proxy is never read, so the result is the same whether or not a connection
		// is available.
		return RegisteredProductSqlServer.PRODUCT_CODE;
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		// Of the two Pw flags, only the SQL Server one is true for this technology.
		return false;
	}

	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}

	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		// Historical data display is switched off for this technology while the database and
		// application code flags below stay on.
		return false;
	}

	@Override
	public boolean isApptierSupportApplicationCode() throws PssInternalException
	{
		return true;
	}
	
	@Override
	public boolean isDatabase() throws PssInternalException
	{
		return true;
	}
}
