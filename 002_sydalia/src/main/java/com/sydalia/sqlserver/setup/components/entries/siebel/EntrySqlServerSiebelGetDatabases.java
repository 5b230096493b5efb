package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetDatabases;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import org.jdom.Element;

/**
 * Siebel database lookup limited to SQL Server proxies, where databases are detected under the SQL
 * Server technology and need no extra details.
 */
public class EntrySqlServerSiebelGetDatabases extends EntrySiebelGetDatabases
{
	public EntrySqlServerSiebelGetDatabases(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// Scoped to the detected proxy so the entry runs again when the proxy changes.
		addScope("detected-proxy-id");
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		// Returning null makes this entry produce nothing on a proxy that is not a SQL Server
		// environment.
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

		// don't run unless we're on an SQL proxy
		if (!proxyConfiguration.isSqlServerEnvironment( ))
			return null;

		return super.invoke();
	}

    /**
     * Get the technology to use when "detecting" the databases (see base class for more details on this).
     */
	@Override
	protected TechnologyCode getDatabasesTechnology()
	{
	    return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}

    /**
     * Set any additional details needed for this technology when creating the database instance in the repository
     * (see base class for more details)
     */
	@Override
	protected void setDatabaseAdditionalDetails(Element row, DbInstance siebelDatabase) throws PssInternalException
	{
	    // nothing to do
	}
}
