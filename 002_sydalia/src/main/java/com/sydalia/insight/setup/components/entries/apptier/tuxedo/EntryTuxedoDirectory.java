/*
 * Detection entry for the single field tuxedo-directory; the user may edit it, since
 * isAllowEditChange returns true.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTuxedoDirectory extends CollectionEntryDetectOneField {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoDirectory(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getRequiredField() throws PssInternalException {
		// EntryTuxedoServer maps the detected homeDir attribute to this field, and
		// EntryTuxedoInstanceSyntax requires it to be non-empty.
		return "tuxedo-directory";
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isAllowEditChange() {
		return true;
	}
}
