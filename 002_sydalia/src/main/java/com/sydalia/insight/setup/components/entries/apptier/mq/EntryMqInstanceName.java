/*
 * Setup collection entry for the "instance-name" field, one of the scopes EntryMqVerifyInstance
 * registers; unlike the home directory and library entries, isAllowEditChange here returns false.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryMqInstanceName extends CollectionEntryDetectOneField
{
	public EntryMqInstanceName(SetupProcess process)
		throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField()
		throws PssInternalException
	{
		return "instance-name";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return false;
	}
}
