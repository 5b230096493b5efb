/*
 * Setup collection entry for the "mq-home-directory" field, the key that EntryMqQueueManagerName's
 * detection fills from its mq_home output and that EntryMqVerifyInstance reads; isAllowEditChange
 * returns true.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryMqHomeDirectory extends CollectionEntryDetectOneField
{
	public EntryMqHomeDirectory(SetupProcess process)
		throws PssInternalException
	{
		super(process);
	}

	@Override
	protected String getRequiredField()
		throws PssInternalException
	{
		return "mq-home-directory";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return true;
	}
}
