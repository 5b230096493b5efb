package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the VMware instance name by the shared instance name rules.
 */
public class EntryVmwareInstanceNameValidate extends EntryInstanceNameValidate
{
	/**
	 * This adds no rule of its own. The VMware setup process goes to the shared validation
	 * unchanged.
	 */
	public EntryVmwareInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
}
