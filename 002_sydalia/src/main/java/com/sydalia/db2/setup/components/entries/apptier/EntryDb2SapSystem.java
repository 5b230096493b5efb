/*
 * One-field detection entry for "db2-sap-system-name", always enabled, defaulting to an empty
 * string. EntryDb2SapSyntax requires it to be non-empty when SAP integration is on, and
 * EntryDb2SapSystemFix upper-cases it.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapSystem extends CollectionEntryDetectOneField {
	public EntryDb2SapSystem(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-sap-system-name";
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
