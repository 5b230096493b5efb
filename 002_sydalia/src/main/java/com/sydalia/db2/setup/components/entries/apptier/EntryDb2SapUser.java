/*
 * One-field detection entry for "db2-sap-user". It is always enabled and its default is empty.
 * When "install-sap-inter-point" is true, EntryDb2SapSyntax rejects an empty value.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapUser extends CollectionEntryDetectOneField {
	public EntryDb2SapUser(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-sap-user";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue(getRequiredField(), "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		return true;
	}
}
