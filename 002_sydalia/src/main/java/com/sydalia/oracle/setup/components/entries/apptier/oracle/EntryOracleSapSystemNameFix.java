/*
 * Rewrites oracle-sap-system-name in uppercase through setParameterAndForceDefaults at
 * VALUES_BYPASS priority, and the entry is never mandatory. A name that already equals its
 * uppercase form is left alone: "prd" becomes "PRD", while "PRD" causes no write. Outside
 * simulation mode, setDone passes its arguments to the base class unchanged.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryOracleSapSystemNameFix extends CollectionEntryNoResponse
{
	public EntryOracleSapSystemNameFix(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("oracle-sap-system-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		String sapName = getParameters().getParameterValue("oracle-sap-system-name", true);
		String sapNameUpper = EnhancedString.upper(sapName);

		if (sapName.equals(sapNameUpper))
			return;

		setParameterAndForceDefaults("oracle-sap-system-name", sapNameUpper);
	}

	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	/**
	 * Don't mark as "done" in simulation mode.
	 */
	public void setDone(boolean p_isDone, boolean p_isInSimulationMode)
	{
		// In simulation mode the base setDone is never reached, whatever the value of p_isDone.
		if (p_isInSimulationMode)
			return;

		super.setDone(p_isDone, p_isInSimulationMode);
	}
}
