/*
 * Collects the single parameter web-ssl-client-certification-encrypted-password through the
 * one-field detector base class. getRequiredField names the parameter, and isAllowEditChange
 * returning true lets the stored value be changed.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebClientCertificationPassword extends CollectionEntryDetectOneField 
{
	public EntryWebClientCertificationPassword(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-ssl-client-certification-encrypted-password";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
