package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the Siebel enterprise name, the instance name of the tier, by the shared rules.
 */
public class EntrySiebelInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntrySiebelInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		// Only passes the process on; every rule comes from the superclass.
		super(setupProcess);
	}
}
