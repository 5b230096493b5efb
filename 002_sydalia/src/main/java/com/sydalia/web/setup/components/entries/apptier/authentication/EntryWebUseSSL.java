/*
 * Collects the web-use-special-ssl-configuration flag through the one-field detector base class.
 * Its value can be changed, and handleDefaults supplies a default.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebUseSSL extends CollectionEntryDetectOneField 
{
	public EntryWebUseSSL(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-use-special-ssl-configuration";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// A default of false keeps all the SSL client certification checks inactive until the flag
		// is set.
		getDefaults().setDefaultValue("web-use-special-ssl-configuration", false);
	}

}
