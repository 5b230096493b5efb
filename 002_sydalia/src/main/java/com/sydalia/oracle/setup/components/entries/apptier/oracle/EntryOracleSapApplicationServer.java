/*
 * Single-field detection entry for oracle-sap-default-application-server. It is enabled only when
 * install-sap-inter-point is true, with a missing value read as false, so the field stays inactive
 * unless the SAP inter-point was chosen.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSapApplicationServer extends CollectionEntryDetectOneField
{
	public EntryOracleSapApplicationServer(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-sap-default-application-server";
	}

	protected boolean isEnabled() throws PssInternalException
	{
		return getParameters().getParameterValueAsBooleanWithDefault("install-sap-inter-point", false);
	}
}
