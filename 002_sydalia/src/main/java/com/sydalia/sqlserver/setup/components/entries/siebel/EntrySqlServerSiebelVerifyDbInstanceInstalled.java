/*
 * Verifies that a Siebel database instance is installed, but only on a proxy whose configuration
 * reports a SQL Server environment. On any other proxy, invoke returns null before the base check
 * runs. The database lookup is narrowed to the SQL Server technology on the current proxy, and the
 * entry is scoped on detected-proxy-id.
 */
package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyDbInstanceInstalled;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import org.jdom.Element;

public class EntrySqlServerSiebelVerifyDbInstanceInstalled extends EntrySiebelVerifyDbInstanceInstalled
{
	public EntrySqlServerSiebelVerifyDbInstanceInstalled(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

		// don't run unless we're on an SQL proxy
		if (!proxyConfiguration.isSqlServerEnvironment( ))
			return null;

		return super.invoke();
	}

	@Override
	public DbInstance getDatabaseInstance(String siebelDatabaseName) throws PssInternalException
	{
		DbProxy dbProxy = getSetupProcess().getProxy();	
		// Looks up the instance by the current proxy, the SQL Server technology and the given
		// name. The two boolean flags go to the loader unchanged, and whatever it yields is
		// returned with no further checks.
		DbInstance siebelDatabase = DbInstance.loadByProxyTechnologyAndName(dbProxy,
				RegisteredProductSqlServer.TECHNOLOGY_SQL, siebelDatabaseName, false, true);
	
		return siebelDatabase;
	}
	
}
