/*
 * Validates the install-psoft-extension choice. The flag must be a valid boolean. When it is true
 * and the named Oracle instance is already stored on the collector server, the PeopleSoft
 * inter-point rule is enforced through InterPointInstance.verifyInterpointAllowed. This applies
 * the same test that the PeopleSoft detection entry uses for enablement, but enforces it rather
 * than disabling the option.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOraclePeoplesoftValidate extends CollectionEntryNoResponse
{
	public EntryOraclePeoplesoftValidate(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
		addScope("install-psoft-extension");
	}

	protected void execute() throws PssInternalException
	{
		// The format check runs before the value is read as a boolean on the next step.
		getParameters().validateBoolean("install-psoft-extension", true);

		// When the extension is declined, every lookup below is skipped.
		if (!getParameters().getParameterValueAsBoolean("install-psoft-extension", true))
			return;

		String instance = getParameters().getParameterValue("instance-name", true);
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, false, true);

		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, instance, false, false);

		if (dbInstance == null) // Instance does not exist yet
			return;

		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
	}
}
