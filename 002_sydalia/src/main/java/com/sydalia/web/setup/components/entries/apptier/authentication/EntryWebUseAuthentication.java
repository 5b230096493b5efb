/*
 * Collects the web-server-uses-authentication flag through the one-field detector base class. Its
 * value can be changed, and handleDefaults supplies a default.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebUseAuthentication extends CollectionEntryDetectOneField 
{
	public EntryWebUseAuthentication(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-server-uses-authentication";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// A default of false means authentication is off until the user turns it on.
		getDefaults().setDefaultValue("web-server-uses-authentication", false);
	}

}
