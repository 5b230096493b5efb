/*
 * Technology code "SB" for Siebel: it chooses the focal product from the proxy's configuration and
 * reports fixed support flags.
 */
package com.sydalia.siebel.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodeSiebel extends TechnologyCode {

	
	public TechnologyCodeSiebel()
	{
		super("SB");
	}
	

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException
	{
		// Oracle environments get the Oracle product code; any other configuration falls through
		// to SQL Server.
		if (new ProxyConfiguration(dbProxy).isOracleEnvironment())
			return RegisteredProductOracle.PRODUCT_CODE;
		else
			return RegisteredProductSqlServer.PRODUCT_CODE;
	}


	public boolean isSupportForPwOracle() throws PssInternalException {
		// These flags are constants: both database kinds are supported, and historical data
		// display is not.
		return true;
	}


	public boolean isSupportForPwSqlServer() throws PssInternalException {
		return true;
	}


	public boolean isShowHistoricalDataSupported() throws PssInternalException {
		return false;
	}
}
