/*
 * Syntax-priority check with no user response. It validates "db2-port" through
 * Parameters.validatePort, passing true as the second argument. It runs for the "db2-port" scope,
 * which EntryDb2Port fills from detection or from the parent's value.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2PortSyntax extends CollectionEntryNoResponse {
	public EntryDb2PortSyntax(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("db2-port");
	}

	@Override
	protected void execute() throws PssInternalException {
		getParameters().validatePort("db2-port", true);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

}
