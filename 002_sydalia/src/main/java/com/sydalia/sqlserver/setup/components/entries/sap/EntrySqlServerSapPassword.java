/*
 * Collects the SAP user's password as one always-enabled detected field that holds its value in
 * encrypted form.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSapPassword extends CollectionEntryDetectOneField
{
	public EntrySqlServerSapPassword(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-sap-encrypted-password";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The default is produced by I3Encrypt instead of being stored as plain text. This keeps
		// the field in the same encrypted form that EntrySqlServerVerifySap later passes to
		// addPasswordLine.
		getDefaults().setDefaultValue(getRequiredField(), new I3Encrypt().encrypt(""));
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}
}
