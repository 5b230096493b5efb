package com.sydalia.insight.setup.components.entries.apptier.os;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the OS instance name by the shared instance name rules.
 */
public class EntryOsApptierInstanceNameValidate extends EntryInstanceNameValidate
{
	/**
	 * This adds no rule of its own. The OS setup process goes to the shared validation unchanged.
	 */
	public EntryOsApptierInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
}
