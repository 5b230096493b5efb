/*
 * Declares "other-static-ports" as a single detected field, and lets the user change it while
 * editing because isAllowEditChange returns true.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherStaticPorts extends CollectionEntryDetectOneField
{
	public EntryOtherStaticPorts(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		// The field name must match the parameter that the static-ports syntax entry reads and
		// validates.
		return "other-static-ports";
	}
	
	@Override
	protected boolean isAllowEditChange()
	{
		return true;
	}
}
