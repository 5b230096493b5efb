/*
 * Adds a SYNTAX-priority entry that does no work of its own and runs only in a SQL Server
 * environment. invoke checks the proxy's configuration first and returns null anywhere else, which
 * skips the base invoke; execute is empty.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class EntrySqlServerSapSyntaxMandatory extends CollectionEntryNoResponse
{
	public EntrySqlServerSapSyntaxMandatory(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
		// The proxy id is in scope because invoke builds a ProxyConfiguration from the setup's
		// proxy.
		addScope("detected-proxy-id");
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		if (!proxyConfiguration.isSqlServerEnvironment())
		{
			return null;
		}
		return super.invoke();
	}

	@Override
	protected void execute() throws PssInternalException
	{
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
}
