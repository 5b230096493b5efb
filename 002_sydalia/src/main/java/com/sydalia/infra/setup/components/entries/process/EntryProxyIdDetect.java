/*
 * Single-field detection entry whose required field is detected-proxy-id. It adds that field to
 * its scope and reads its value as a mandatory parameter.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryProxyIdDetect extends CollectionEntryDetectOneField {

	public EntryProxyIdDetect(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
		addScope(getRequiredField());
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "detected-proxy-id";
	}

	@Override
	protected String getValue() throws PssInternalException {
		return getParameters().getParameterValue(getRequiredField(), true);
	}

}
