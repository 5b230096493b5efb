/*
 * Setup collection entry for the "mq-library" field, which EntryMqQueueManagerName's detection
 * fills from its mq_lib output and EntryMqVerifyInstance passes to its script; isAllowEditChange
 * returns true.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryMqLibrary extends CollectionEntryDetectOneField
{
	public EntryMqLibrary(SetupProcess process)
		throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField()
		throws PssInternalException
	{
		return "mq-library";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return true;
	}
}
