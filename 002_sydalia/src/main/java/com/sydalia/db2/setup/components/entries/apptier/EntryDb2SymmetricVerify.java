/*
 * Advanced verification that runs "ud-verify-emc" on the collector DB server, passing the
 * "symmetric-api-path" value as "path". It is mandatory only when the parent rule allows it and
 * "install-storage" is true. execute repeats the flag check, so nothing runs when storage
 * installation is off.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SymmetricVerify extends CollectionEntryVerifierNoResponse {
	public EntryDb2SymmetricVerify(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, "verify-advanced");

		addScope("install-storage");
		addScope("symmetric-api-path");
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		if (!super.isMandatory()) return false;
		if (getParameters().getParameterValueAsBoolean("install-storage", true))
			return true;

		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		if (!getParameters().getParameterValueAsBoolean("install-storage", true))
			return;

		// The cast requires the DB2 tier process, which provides the collector DB server as the
		// script target.
		SetupProcessTierDb2 process = (SetupProcessTierDb2) getSetupProcess();

		ScriptInput input = new ScriptInput();

		input.addLine("path", getParameters().getParameterValue("symmetric-api-path", true));

		runScript(getSetupProcess(), "ud-verify-emc", input, process.getCollectorDbServer());
	}
}
