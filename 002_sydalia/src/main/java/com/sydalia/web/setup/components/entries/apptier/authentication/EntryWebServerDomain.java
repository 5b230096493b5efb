/*
 * Collects the single parameter web-server-domain through the one-field detector base class.
 * isAllowEditChange returning true lets an existing domain be changed.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebServerDomain extends CollectionEntryDetectOneField 
{
	public EntryWebServerDomain(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-server-domain";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
