/*
 * Names the single detected field web-apache-configuration-file. Detection, defaults and storage
 * are left to CollectionEntryDetectOneField.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebApacheConfigurationFile extends CollectionEntryDetectOneField {

	public EntryWebApacheConfigurationFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getRequiredField() throws PssInternalException {
		// EntryWebDetectedSite fills this same parameter from the detection script's
		// apacheConfigFile value, and does so only when web-type is the Oracle application server
		// code.
		return "web-apache-configuration-file";
	}

}
