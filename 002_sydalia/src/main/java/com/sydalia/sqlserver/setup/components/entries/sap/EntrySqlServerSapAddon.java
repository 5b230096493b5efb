/*
 * Offers the yes/no choice of installing the SAP inter-point for a SQL Server instance, defaulting
 * to no. The question is shown only when the base detector enables it and the named instance
 * permits the SAP inter-point technology. An instance that is not yet recorded under the current
 * proxy counts as permitted.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerSapAddon extends CollectionEntryDetectAddon
{
	public EntrySqlServerSapAddon(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
		// The proxy and the instance name are the two inputs that isAllowedInterpoint reads, so
		// both are listed in this entry's scope.
		addScope("detected-proxy-id");
		addScope("instance-name");
	}

	@Override
	protected String getAddonParameter()
	{
		return "install-sap-inter-point";
	}

	@Override
	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductSqlServer.TYPE_SAP;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The answer defaults to false, so the addon is not installed unless someone asks for it.
		getDefaults().setDefaultValue(getRequiredField(), false);
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!super.isEnabled())
		{
			return false;
		}
		if (!isAllowedInterpoint())
		{
			return false;
		}
		return true;
	}

	private boolean isAllowedInterpoint() throws PssInternalException
	{
		final String sInstance = getParameters().getParameterValue("instance-name", true);
		DbProxy dbProxy = getSetupProcess().getProxy();
		DbInstance dbInstance = DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, sInstance, false, false);
		// When no instance with this name is recorded under the proxy, it is allowed; an existing
		// instance defers to InterPointInstance.
		if (dbInstance == null)
		{
			return true;
		}
		return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
