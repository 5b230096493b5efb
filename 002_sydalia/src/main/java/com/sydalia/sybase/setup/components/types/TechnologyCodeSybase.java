/*
 * Technology code for Sybase, built on SY. It names the registered Sybase product as its focal
 * product and sets fixed flags: database and SQL Server support are true, while Oracle support and
 * historical data are false.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class TechnologyCodeSybase extends TechnologyCode
{
	public TechnologyCodeSybase() 
	{
		super("SY");
	}
	
	/**
	 * The proxy argument is not consulted, so every proxy gets the same product code.
	 */
	public ProductCode getFocalProductCode(DbProxy dbProxy) 
	{
		return RegisteredProductSybase.PRODUCT_CODE;
	}
	
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return false;
	}
	
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}
	
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
	
	public boolean isDatabase() throws PssInternalException
	{
		return true;
	}	
    
}
