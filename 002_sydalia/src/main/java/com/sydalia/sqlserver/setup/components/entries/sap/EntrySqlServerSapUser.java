/*
 * Collects the SAP user name as one always-enabled detected field with an empty-string default.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSapUser extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapUser(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-user";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// An empty user is left for EntrySqlServerSapSyntax to check with validateNotEmpty when
		// the addon is requested.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
