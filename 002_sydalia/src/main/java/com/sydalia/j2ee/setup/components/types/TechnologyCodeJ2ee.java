/*
 * Technology code JE for J2EE. It returns true from every capability check it overrides, from
 * database support through cluster auto-install to SPR ordering. Remote monitoring maps to
 * RegisteredProductJ2ee.INSTALLATION_REMOTE.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class TechnologyCodeJ2ee extends TechnologyCode
{
	public TechnologyCodeJ2ee()
	{
		super("JE");
	}

	/**
	 * The proxy is not consulted, so every proxy gets the same focal product that
	 * ProductCodeJ2ee.getFocalProduct returns.
	 */
	public ProductCode getFocalProductCode(DbProxy proxy)
	{
		return RegisteredProductTpm.PRODUCT_CODE;
	}

	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}

	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}
	
	public boolean isShowHistoricalDataSupported()
	{
		return true;
	}

	public boolean isShowInAddCluster() throws PssInternalException
	{
		return true;
	}

	public boolean isClusterAutoInstall() throws PssInternalException
	{
		return true;
	}

	public boolean isSmartlinkForEnvironment()
	{
		return true;
	}
	
	public boolean isSts()
	{
		return true;
	}

	public boolean isTransactionColoring() throws PssInternalException
	{
		return true;
	}
	
	public boolean isPeoplesoft() throws PssInternalException
	{
		return true;
	}

	public boolean isSprOrdering() 
	{
		return true;
	}

	public InstallationCode getRemoteMonitoringInstallationCode() throws PssInternalException
	{
		return RegisteredProductJ2ee.INSTALLATION_REMOTE;
	}
}
