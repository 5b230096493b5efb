/*
 * Detection entry for the SAP inter-point add-on of an Oracle instance, bound to the
 * install-sap-inter-point parameter and editable after detection. Enablement requires the base
 * detector's own check to pass. For an Oracle instance already stored under the proxy and
 * collector server, the SAP inter-point technology must also be permitted. The instance is loaded
 * in one call from the proxy, server name, technology and instance name, without loading a
 * DbServer first.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSapAddon extends CollectionEntryDetectAddon
{
	public EntryOracleSapAddon(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
	}

	@Override
	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductOracle.TYPE_SAP;
	}

	@Override
	protected String getAddonParameter()
	{
		return "install-sap-inter-point";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!super.isEnabled())
			return false;

		// This runs only after the base check passes, so the database lookup is skipped whenever
		// the base check already disables the entry.
		if (!isAllowedInterpoint())
			return false;

		return true;
	}

	private boolean isAllowedInterpoint() throws PssInternalException
	{
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		String instance = getParameters().getParameterValue("instance-name", true);
		DbInstance dbInstance = DbInstance.loadByProxyServerTechnologyAndName(getSetupProcess().getProxy(), server, RegisteredProductOracle.TECHNOLOGY_ORACLE, instance, false, false);

		if (dbInstance == null) // Instance does not exist yet
			return true;

		return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
