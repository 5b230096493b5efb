package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the SDK instance name by the shared instance name rules.
 */
public class EntrySdkInstanceNameValidate extends EntryInstanceNameValidate
{
	/**
	 * This adds no rule of its own. The SDK setup process goes to the shared validation unchanged.
	 */
	public EntrySdkInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
}
