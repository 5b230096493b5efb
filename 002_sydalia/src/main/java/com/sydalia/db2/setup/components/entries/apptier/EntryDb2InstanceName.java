/*
 * Binds the generic one-field detector to the instance-name parameter. Detection and any defaults
 * come from the base class, because only the field name is supplied here.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2InstanceName extends CollectionEntryDetectOneField {

	public EntryDb2InstanceName(SetupProcess process) throws PssInternalException {
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-name";
	}
}
