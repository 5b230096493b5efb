package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Detects the instance name field; it is shown to the user but cannot be edited.
 */
public class EntryTuxedoInstanceName extends CollectionEntryDetectOneField {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoInstanceName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-name";
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isAllowEditChange() {
		return false; // the field should be visible but not editable
	}
}
