/*
 * A no-response setup step that checks the SQL Server instance being installed against the
 * interpoint rules for TECHNOLOGY_PEOPLESOFT, but only when install-psoft-extension is true.
 * execute validates the flag and returns early when it is false. Otherwise
 * validateDoubleInterpoint looks up an already registered instance by proxy and instance name and
 * passes it to InterPointInstance.verifyInterpointAllowed.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerPsoftValidate extends CollectionEntryNoResponse
{
	public EntrySqlServerPsoftValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("install-psoft-extension");
	}

	protected void execute() throws PssInternalException
	{	
		// The flag is validated before it is read, so the boolean read on the next line works on a
		// checked value.
		getParameters().validateBoolean("install-psoft-extension", true);
		if(!getParameters().getParameterValueAsBoolean("install-psoft-extension", true))
			return;

		validateDoubleInterpoint();
	}

	// No Two SQL Server Interpoint Agents with PeopleSoft
	private void validateDoubleInterpoint() throws PssInternalException
	{
		String	installInstance	= getParameters().getParameterValue("instance-name", true);
		DbProxy		dbProxy		= getSetupProcess().getProxy();
		// Looks up a SQL-technology instance with this name under the current proxy. A null result
		// means none is registered yet, so there is nothing to conflict with and the check passes.
		DbInstance	installed	= DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, installInstance, false, false);
		if(installed == null)
			return;
		
		// The return value, if any, is not used, so an objection can only stop this step by
		// throwing.
		InterPointInstance.verifyInterpointAllowed(installed, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
	}
}
