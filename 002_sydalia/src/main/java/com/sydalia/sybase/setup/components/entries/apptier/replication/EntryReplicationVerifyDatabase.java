/*
 * Verifies the replication server's RSSD connection by running the rs-verify-rssd script on the
 * collector database server of the owning replication process. The constructor's scope is the six
 * RSSD parameters. getInput reads the five non-password ones as required values and sends them
 * under short rssd- script keys, while the encrypted password goes through addLineDirect under its
 * full parameter name. Nothing from the script's results is read back into the parameters.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierReplication;

public class EntryReplicationVerifyDatabase extends CollectionEntryVerifierNoResponse {

	public EntryReplicationVerifyDatabase(SetupProcess proxy) throws PssInternalException {
		super(proxy, null);
		addScope("sybase-replication-server-rssd-instance");
		addScope("sybase-replication-server-rssd-database");
		addScope("sybase-replication-server-rssd-host");
		addScope("sybase-replication-server-rssd-port");
		addScope("sybase-replication-server-rssd-i3-user");
		addScope("sybase-replication-server-rssd-encrypted-password");
	}
	
	private ScriptInput getInput() throws PssInternalException {
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("rssd-host", getParameters().getParameterValue("sybase-replication-server-rssd-host", true));
		scriptInput.addLine("rssd-instance", getParameters().getParameterValue("sybase-replication-server-rssd-instance", true));
		scriptInput.addLine("rssd-port", getParameters().getParameterValue("sybase-replication-server-rssd-port", true));
		scriptInput.addLine("rssd-database", getParameters().getParameterValue("sybase-replication-server-rssd-database", true));
		scriptInput.addLine("rssd-user", getParameters().getParameterValue("sybase-replication-server-rssd-i3-user", true));
		scriptInput.addLineDirect("sybase-replication-server-rssd-encrypted-password", getParameters());
		return scriptInput;	
	}
	
	protected void execute() throws PssInternalException {
		// The cast requires the process to be a SetupProcessTierReplication, and it runs before
		// getInput, so a wrong process type fails before any parameter is read.
		SetupProcessTierReplication proxy = (SetupProcessTierReplication)getSetupProcess();
		runScript(getSetupProcess(), "rs-verify-rssd", getInput(), proxy.getCollectorDbServer());
	}
}
