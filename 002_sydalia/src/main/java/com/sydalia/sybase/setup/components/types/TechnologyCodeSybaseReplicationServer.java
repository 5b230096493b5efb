/*
 * Technology code for Replication Server, built on RS. It resolves to the same focal product code
 * as TechnologyCodeSybase. Its flags are fixed: SQL Server support is true, while Oracle support,
 * historical data and setting tiers are false.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class TechnologyCodeSybaseReplicationServer extends TechnologyCode
{
	public TechnologyCodeSybaseReplicationServer() 
	{
		super("RS");
	}
	
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return false;
	}
	
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}
	
	/**
	 * The dbProxy argument is ignored, so every proxy gets the registered Sybase product code.
	 */
	public ProductCode getFocalProductCode(DbProxy dbProxy) 
	{
		return RegisteredProductSybase.PRODUCT_CODE;
	}
	
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
	
	public boolean isSetTiersAllowed() 
	{
		return false;
	}	
}
