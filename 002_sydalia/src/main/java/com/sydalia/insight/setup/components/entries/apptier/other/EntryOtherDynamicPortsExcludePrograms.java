/*
 * One-field detector for the "other-dynamic-ports-exclude-programs" parameter. It reports edit
 * changes as allowed, so the value can be changed after the tier exists.
 * EntryOtherDynamicPortsProgramsValidate compares this list against the include list.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherDynamicPortsExcludePrograms extends CollectionEntryDetectOneField {
	
	public EntryOtherDynamicPortsExcludePrograms(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);		
	}

    protected boolean isAllowEditChange() { return true; }

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "other-dynamic-ports-exclude-programs";
	}

}
