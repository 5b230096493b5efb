/*
 * Computes the default "oracle-tablespaces-folder" as the value of "oracle-home", its only scope
 * field. For example, home "/u01/app/oracle" gives the same folder. The value is read through the
 * SetupProcessTierOracle parameters, so the process must be of that type or the cast throws.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleTablespacesFolder extends CollectionEntryDetectOneField {

	public EntryOracleTablespacesFolder(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("oracle-home");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespaces-folder";
	}

	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		SetupProcessTierOracle setupProcess = (SetupProcessTierOracle) getSetupProcess();
		String oracleHome = setupProcess.getParameters().getParameterValue("oracle-home", true);
		getDefaults().setDefaultValue("oracle-tablespaces-folder", oracleHome);
	}
}
