package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the Tuxedo instance name by the shared instance name rules.
 */
public class EntryTuxedoInstanceNameValidate extends EntryInstanceNameValidate
{
	/**
	 * This adds no rule of its own. The Tuxedo setup process goes to the shared validation
	 * unchanged.
	 */
	public EntryTuxedoInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
}
