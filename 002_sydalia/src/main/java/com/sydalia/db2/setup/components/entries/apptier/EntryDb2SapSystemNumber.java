/*
 * One-field detection entry for "db2-sap-system-number", always enabled, with an empty default.
 * EntryDb2SapSyntax checks it as an integer only while "install-sap-inter-point" is true.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapSystemNumber extends CollectionEntryDetectOneField {
	public EntryDb2SapSystemNumber(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-sap-system-number";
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
