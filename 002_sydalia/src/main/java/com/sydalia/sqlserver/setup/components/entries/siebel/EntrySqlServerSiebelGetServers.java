package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import org.jdom.Element;

/**
 * Siebel server lookup for the Siebel component type, active only on SQL Server proxies.
 */
public class EntrySqlServerSiebelGetServers extends EntryGetServers
{
	/**
	 * Constructor.
	 * 
	 * @param setupProcess The setup process that will execute this entry.
	 * @throws PssInternalException If the entry cannot be created.
	 */
	public EntrySqlServerSiebelGetServers(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductSqlServer.TYPE_SIEBEL);
		// Re-evaluated whenever the detected proxy changes.
		addScope("detected-proxy-id");
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		// Non-SQL Server proxies get null, so the base server lookup never runs there.
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

		// don't run unless we're on an SQL proxy
		if (!proxyConfiguration.isSqlServerEnvironment( ))
			return null;

		return super.invoke();
	}
}
