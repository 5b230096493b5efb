package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the .NET instance name by the shared instance name rules.
 */
public class EntryDotNetInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryDotNetInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		// Adds no .NET rule; the name is checked only by the shared instance name rules.
		super(setupProcess);
	}
}
