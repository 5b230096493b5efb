/*
 * Collects the default SAP application server as a single detected field that is always enabled
 * and defaults to an empty string.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSapApplicationServer extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapApplicationServer(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-default-application-server";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The empty default is later checked by validateNotEmpty in EntrySqlServerSapSyntax, but
		// only when the addon is requested.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
