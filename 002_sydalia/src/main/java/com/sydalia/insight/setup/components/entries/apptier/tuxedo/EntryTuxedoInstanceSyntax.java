package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates Tuxedo instances, based on the parameters (regardless of detections).
 */
public class EntryTuxedoInstanceSyntax extends CollectionEntryNoResponse {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when any exception occurs.
	 */
	public EntryTuxedoInstanceSyntax(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("tuxedo-config-file");
		addScope("tuxedo-directory");
		addScope("tuxedo-version");
	}
	
	/** {@inheritDoc} */
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void execute() throws PssInternalException {
		// Only the config file and directory are required here; tuxedo-version is in scope, but
		// its values are checked by EntryTuxedoVersionSyntax.
		getParameters().validateNotEmpty("tuxedo-config-file");
		getParameters().validateNotEmpty("tuxedo-directory");
	}
}
