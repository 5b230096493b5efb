/*
 * Collects the single parameter web-server-i3-encrypted-password through the one-field detector
 * base class. isAllowEditChange returning true lets an existing value be changed.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebServerPassword extends CollectionEntryDetectOneField 
{
	public EntryWebServerPassword(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-server-i3-encrypted-password";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
