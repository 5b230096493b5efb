package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the DB2 instance name by the shared instance name rules.
 */
public class EntryDb2InstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryDb2InstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		// Adds no DB2 rule; the name is checked only by the shared instance name rules.
		super(setupProcess);
	}
}
