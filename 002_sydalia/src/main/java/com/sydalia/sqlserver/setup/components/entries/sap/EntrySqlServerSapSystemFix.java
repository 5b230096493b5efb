/*
 * Rewrites the SAP system name in upper case as a value-bypass step that is never mandatory.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySqlServerSapSystemFix extends CollectionEntryNoResponse
{

	public EntrySqlServerSapSystemFix(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
		addScope("sqlserver-sap-system-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		String systemName = getParameters().getParameterValue("sqlserver-sap-system-name", true);
		// A name already in upper case, such as PRD, leaves nothing to write. An input such as prd
		// becomes PRD and is stored through setParameterAndForceDefaults.
		final String newSystemName = EnhancedString.upper(systemName);
		if (systemName.equals(newSystemName))
		{
			return;
		}
		setParameterAndForceDefaults("sqlserver-sap-system-name", newSystemName);
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	@Override
	public void setDone(final boolean bDone, final boolean bSimulateOnly)
	{
		// Simulated runs leave the done state unchanged, so only a real run records this entry as
		// done.
		if (bSimulateOnly)
			return;
		super.setDone(bDone, bSimulateOnly);
	}
}
