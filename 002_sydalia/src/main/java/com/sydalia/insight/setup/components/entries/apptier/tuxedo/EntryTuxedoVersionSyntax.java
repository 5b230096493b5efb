/*
 * Syntax-priority check that tuxedo-version is non-empty and is one of the codes
 * FactoryTuxedoVersion lists. A detected or entered value outside that list fails validation.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.versions.FactoryTuxedoVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntryTuxedoVersionSyntax extends CollectionEntryNoResponse {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoVersionSyntax(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("tuxedo-version");
	}

	/** {@inheritDoc} */
	@Override
	protected void execute() throws PssInternalException {
		
		// validate version
		getParameters().validateNotEmpty("tuxedo-version");
		FactoryTuxedoVersion factory = new FactoryTuxedoVersion();
		// The allowed codes come from the same factory that EntryTuxedoVersion uses to build its
		// table rows, and they are fetched again on each run.
		LinkedList<String> versions = factory.getAllVersionsCodes();
		getParameters().validateCollection("tuxedo-version", true, versions, true);
	}
	
	/** {@inheritDoc} */
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
}
