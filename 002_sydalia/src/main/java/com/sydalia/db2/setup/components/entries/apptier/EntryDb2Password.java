/*
 * Collects "db2-encrypted-password" through the shared one-field detection flow. It also reports
 * edit changes to that value as allowed by returning true from isAllowEditChange.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2Password extends CollectionEntryDetectOneField {
	public EntryDb2Password(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-encrypted-password";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
