/*
 * Syntax-priority check that asks the user nothing. It rejects a "db2-partition" value that
 * Parameters.validateInteger does not accept, such as a non-numeric partition chosen in
 * EntryDb2Partition; "db2-partition" is its only scope parameter.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2PartitionSyntax extends CollectionEntryNoResponse {
	public EntryDb2PartitionSyntax(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("db2-partition");
	}

	@Override
	protected void execute() throws PssInternalException {
		getParameters().validateInteger("db2-partition");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

}
