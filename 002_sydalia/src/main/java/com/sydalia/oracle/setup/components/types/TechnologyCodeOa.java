/*
 * Technology code "OA". It reports the registered Oracle product as its focal product, supports
 * Oracle but not SQL Server, and has no historical data display.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeOa extends TechnologyCode
{

	public TechnologyCodeOa()
	{
		super("OA");
	}
	
	/**
	 * The proxy argument is ignored, so every proxy gets the same Oracle product code.
	 */
	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		return RegisteredProductOracle.PRODUCT_CODE;
	}

	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}

	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return false;
	}

	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}

}
