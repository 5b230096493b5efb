/*
 * Enforces the SAP inter-point rule when install-sap-inter-point is set. The flag is first
 * validated as a boolean. The check ends early if the flag is false, or if the instance is not yet
 * stored for this proxy and collector server. For a stored Oracle instance,
 * InterPointInstance.verifyInterpointAllowed is applied against the SAP inter-point technology,
 * the same rule the SAP add-on entry uses for enablement.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSapAddonValidate extends CollectionEntryNoResponse
{
	public EntryOracleSapAddonValidate(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("install-sap-inter-point");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// This runs before the same value is read as a boolean on the next step.
		getParameters().validateBoolean("install-sap-inter-point", true);

		if (!getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
			return;

		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		String instance = getParameters().getParameterValue("instance-name", true);
		DbInstance dbInstance = DbInstance.loadByProxyServerTechnologyAndName(getSetupProcess().getProxy(), server, RegisteredProductOracle.TECHNOLOGY_ORACLE, instance, false, false);

		if (dbInstance == null) // Instance does not exist yet
			return;

		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
