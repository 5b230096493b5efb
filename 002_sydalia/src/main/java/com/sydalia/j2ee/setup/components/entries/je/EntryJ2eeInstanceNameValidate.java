/*
 * Runs the inherited instance-name validation only when the cluster flag is false; for a cluster,
 * the name check is skipped entirely.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryJ2eeInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("is-cluster");
	}
	/**
	 * validate the correct value
	 */
	protected void execute() throws PssInternalException
	{
		boolean isAllowToChange = getParameters().getParameterValueAsBoolean("is-cluster", true);
		// Example: with is-cluster true the method returns before super.execute, so no name check
		// runs.
		if (isAllowToChange)
			return;
		super.execute();
	}
}
