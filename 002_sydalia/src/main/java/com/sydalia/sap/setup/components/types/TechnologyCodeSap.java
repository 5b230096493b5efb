/*
 * Technology code SP for SAP: it answers true for isSupportForPwOracle and isSupportForPwSqlServer
 * and false for showing historical data.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeSap extends TechnologyCode
{

	public TechnologyCodeSap()
	{
		super("SP");
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}

	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}

	/**
	 * The proxy is ignored; the focal product is always RegisteredProductSap.PRODUCT_CODE.
	 */
	@Override
	public ProductCode getFocalProductCode(DbProxy proxy)
	{
		return RegisteredProductSap.PRODUCT_CODE;
	}

	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
}
