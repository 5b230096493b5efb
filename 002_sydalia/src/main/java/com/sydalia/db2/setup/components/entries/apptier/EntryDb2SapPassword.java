/*
 * One-field detection entry for "db2-sap-encrypted-password", always enabled. Its default is
 * I3Encrypt.encrypt applied to an empty string, so even the empty default is kept in the encrypted
 * form that EntryDb2SapValidate later passes to addPasswordLine.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapPassword extends CollectionEntryDetectOneField {
	public EntryDb2SapPassword(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-sap-encrypted-password";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue(getRequiredField(), new I3Encrypt().encrypt(""));
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		return true;
	}
}
