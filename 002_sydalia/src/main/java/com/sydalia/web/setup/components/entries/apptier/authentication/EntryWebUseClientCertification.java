/*
 * Collects the web-ssl-use-client-certification flag through the one-field detector base class.
 * Its value can be changed, and handleDefaults supplies a default.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebUseClientCertification extends CollectionEntryDetectOneField 
{
	public EntryWebUseClientCertification(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-ssl-use-client-certification";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// Client certification starts out off, matching the false default that the validate
		// entries use when the flag is unset.
		getDefaults().setDefaultValue("web-ssl-use-client-certification", false);
	}

}
