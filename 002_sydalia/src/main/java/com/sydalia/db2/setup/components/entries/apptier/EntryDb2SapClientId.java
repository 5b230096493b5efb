/*
 * One-field detection entry for "db2-sap-client-id". It is always enabled and defaults to an empty
 * string. EntryDb2SapSyntax checks the value as an integer only when "install-sap-inter-point" is
 * true, so the empty default is not validated while that flag is off.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapClientId extends CollectionEntryDetectOneField {
	public EntryDb2SapClientId(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-sap-client-id";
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
