/*
 * Collects the single parameter web-ssl-client-certification-key-path through the one-field
 * detector base class. getRequiredField names the parameter, and isAllowEditChange returning true
 * lets an existing value be changed.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebClientCertificationKeyPath extends CollectionEntryDetectOneField 
{
	public EntryWebClientCertificationKeyPath(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-ssl-client-certification-key-path";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
