/*
 * Detection entry for the single field tuxedo-config-file; the user may edit it, since
 * isAllowEditChange returns true.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTuxedoConfigFile extends CollectionEntryDetectOneField {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoConfigFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getRequiredField() throws PssInternalException {
		// EntryTuxedoServer maps the detected configFile attribute to this field, and
		// EntryTuxedoVerifyInstance reads it for the tux_config input line.
		return "tuxedo-config-file";
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isAllowEditChange() {
		return true;
	}
}
