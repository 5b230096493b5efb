/*
 * Checks the install-sap-inter-point answer after it has been given. The answer must be a boolean.
 * When it is true, the named SQL Server instance, if it is already recorded under the current
 * proxy, must permit the SAP inter-point. It repeats the addon detector's lookup, so a supplied
 * yes is checked again rather than accepted as given.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerSapAddonValidate extends CollectionEntryNoResponse
{

	public EntrySqlServerSapAddonValidate(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("install-sap-inter-point");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		getParameters().validateBoolean("install-sap-inter-point", true);
		// A false answer needs no further check.
		if (!getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
		{
			return;
		}
		final String sInstance = getParameters().getParameterValue("instance-name", true);
		DbProxy dbProxy = getSetupProcess().getProxy();
		DbInstance dbInstance = DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, sInstance, false, false);
		// When no instance is recorded, there is nothing to check against, which matches the
		// detector allowing this case.
		if (dbInstance == null)
		{
			return;
		}
		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
