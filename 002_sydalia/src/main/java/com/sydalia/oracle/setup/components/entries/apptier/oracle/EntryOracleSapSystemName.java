/*
 * Single-field detection entry for oracle-sap-system-name, enabled only while
 * install-sap-inter-point is true, with a missing flag read as false. EntryOracleSapSystemNameFix
 * uppercases this value, and EntryOracleSapVerify sends it to its script as system_id.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSapSystemName extends CollectionEntryDetectOneField
{
	public EntryOracleSapSystemName(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-sap-system-name";
	}

	protected boolean isEnabled() throws PssInternalException
	{
		return getParameters().getParameterValueAsBooleanWithDefault("install-sap-inter-point", false);
	}
}
