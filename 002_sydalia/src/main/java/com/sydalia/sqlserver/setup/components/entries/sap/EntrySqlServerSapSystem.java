/*
 * Collects the SAP system name as one always-enabled detected field with an empty-string default.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSapSystem extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapSystem(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-system-name";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// EntrySqlServerSapSystemFix later rewrites this value in upper case, and
		// EntrySqlServerSapSyntax requires it to be non-empty.
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
