/*
 * A detection entry whose single required field is instance-identifier; the inherited detector
 * logic does the work, and this class only supplies the field name.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInstanceIdentifier extends CollectionEntryDetectOneField {

	public EntryInstanceIdentifier(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-identifier";
	}

}
