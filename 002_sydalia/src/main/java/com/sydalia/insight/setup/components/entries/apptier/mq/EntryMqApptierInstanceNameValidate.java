package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the MQ instance name by the shared instance name rules.
 */
public class EntryMqApptierInstanceNameValidate extends EntryInstanceNameValidate
{
	/**
	 * This adds no rule of its own. The MQ setup process goes to the shared validation unchanged.
	 */
	public EntryMqApptierInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
}
