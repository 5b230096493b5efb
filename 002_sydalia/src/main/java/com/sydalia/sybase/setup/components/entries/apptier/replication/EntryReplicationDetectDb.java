/*
 * Verifies a Sybase replication server instance by running the rs-verify-instance script on the
 * collector database server of the owning replication process, then records the RSSD instance,
 * database and version as parameters. The constructor's scope lists the six connection parameters
 * that getScriptInput turns into named script lines, plus a connect-to-pw flag and OS credential
 * lines that subclasses override. execute runs the script and reads real detection results when
 * the script was required, stores placeholder values otherwise, and then hands the instance-name
 * parameter to SetupProcessTierRemote.setInstanceName.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierReplication;

public class EntryReplicationDetectDb extends CollectionEntryVerifierNoResponse {

	public EntryReplicationDetectDb(SetupProcess proxy) throws PssInternalException {
		// Each scope added here is a parameter that getScriptInput later reads with its required
		// flag set to true.
		super(proxy, null);
		addScope("sybase-replication-server-instance-name");
		addScope("instance-server-machine-name");
		addScope("sybase-replication-server-port");
		addScope("sybase-replication-server-i3-user");
		addScope("sybase-replication-server-i3-encrypted-password");
		addScope("sybase-replication-server-sql-ini-path");
	}

	private Script getScript() throws PssInternalException {
		ScriptInput scriptInput = getScriptInput();
		// The cast requires the owning process to be a SetupProcessTierReplication; any other
		// process type throws ClassCastException before the script runs.
		SetupProcessTierReplication proxy = (SetupProcessTierReplication)getSetupProcess();
		ScriptCollection script = runScript(getSetupProcess(), "rs-verify-instance", scriptInput, proxy.getCollectorDbServer());
		return script;
	}

	private ScriptInput getScriptInput() throws PssInternalException {
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("rs-host", getParameters().getParameterValue("instance-server-machine-name", true));
		scriptInput.addLine("rs-instance", getParameters().getParameterValue("sybase-replication-server-instance-name", true));
		scriptInput.addLine("rs-port", getParameters().getParameterValue("sybase-replication-server-port", true));
		scriptInput.addLine("rs-user", getParameters().getParameterValue("sybase-replication-server-i3-user", true));
		scriptInput.addLine("rs-encrypted-password", getParameters().getParameterValue("sybase-replication-server-i3-encrypted-password", true));
		scriptInput.addLine("rs-interface-file", getParameters().getParameterValue("sybase-replication-server-sql-ini-path", true));
		scriptInput.addLine("connect-to-pw", getStdinConnectToPw());
		// OS lines are always added; this base version sends empty user, cleared-password and
		// domain values, and EntryReplicationDetectDbWithOs replaces them with values from the
		// parameters.
		addScriptInputOs(scriptInput);
		return scriptInput;
	}
	
	protected void addScriptInputOs(ScriptInput scriptInput) throws PssInternalException {
		scriptInput.addLine("os-user", "");
		scriptInput.addLine(Parameters.getClearParameterName("os-encrypted-password"), "");
		scriptInput.addLine("os-domain", "");
	}
	
	protected boolean getStdinConnectToPw() throws PssInternalException {
		// The cast requires the process to implement InterfaceSetupProcessWithOsAuthetication;
		// connect-to-pw is true exactly when isOsAuthenticationRequired(false) returns false.
		InterfaceSetupProcessWithOsAuthetication proxy = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
		boolean connectToPw = !proxy.isOsAuthenticationRequired(false);
		return connectToPw;
	}
	
	protected void execute() throws PssInternalException {
		Script script = getScript();
		// When the script did not need to run, placeholders are stored instead, so the three RSSD
		// parameters are set in both cases.
		if (script.isRunScriptRequired())
			getDetectionReal(script); 
		else
			getDetectionDummy();
		// This runs after either branch, so the instance-name step happens whether detection was
		// real or not.
		SetupProcessTierRemote.setInstanceName(getParameters(), getDefaults(), "sybase-replication-server-instance-name");
	}
	
	// Placeholder values used when the detection script is not actually run
	private void getDetectionDummy() throws PssInternalException {
		getParameters().setParameter("sybase-replication-server-rssd-instance", "rssd-instance");
		getParameters().setParameter("sybase-replication-server-rssd-database", "rssd-db");
		getParameters().setParameter("sybase-replication-server-rssd-version", "rssd-version");
	}
	
	private void getDetectionReal(Script script) throws PssInternalException {
		for (ScriptResult it : script.getScriptResults()) {
			// Every result is cast to ScriptResultDetect, and any other result type throws
			// ClassCastException. Names are matched by suffix, so a name such as x.rssd-database
			// sets the database parameter. A later result overwrites an earlier one for the same
			// parameter.
			ScriptResultDetect scriptResult = (ScriptResultDetect)it;
			if (scriptResult.getDetectedName().endsWith("rssd-instance"))
				getParameters().setParameter("sybase-replication-server-rssd-instance", scriptResult.getDetectedValue());
			if (scriptResult.getDetectedName().endsWith("rssd-database"))
				getParameters().setParameter("sybase-replication-server-rssd-database", scriptResult.getDetectedValue());
			if (scriptResult.getDetectedName().endsWith("version"))
				getParameters().setParameter("sybase-replication-server-rssd-version", scriptResult.getDetectedValue());
		}
	}
}
