/*
 * Advanced verification of the SAP connection. When "install-sap-inter-point" is true, it runs the
 * "ud-sap-verify" script on the instance DB server, passing the collector server's full name and
 * the SAP parameters as script input. It is mandatory only when the parent rule allows it and the
 * flag is true. execute checks the flag again and returns without running anything when it is off.
 * Its scope includes "detected-proxy-id" along with the SAP fields.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapValidate extends CollectionEntryVerifierNoResponse {
	public EntryDb2SapValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, "verify-advanced");

		addScope("install-sap-inter-point");
		addScope("db2-sap-default-application-server");
		addScope("db2-sap-client-id");
		addScope("db2-sap-encrypted-password");
		addScope("db2-sap-system-name");
		addScope("db2-sap-system-number");
		addScope("db2-sap-user");
		addScope("detected-proxy-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		if (!super.isMandatory()) return false;

		if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
			return true;

		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters = getParameters();
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();

		if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
			return;

		// Resolves the server named by "collector-server-machine-name"; its full name is sent as
		// "db-server".
		Server server = process.getServers().getServerByParameter("collector-server-machine-name",
			true);

		ScriptInput input = new ScriptInput();

		input.addLine("db-server", server.getFullName());
		// "db-instance" and "system_id" both receive the SAP system name.
		input.addLine("db-instance", parameters.getParameterValue("db2-sap-system-name", true));
		input.addLine("system_id", parameters.getParameterValue("db2-sap-system-name", true));
		input.addLine("default-app-server", parameters.getParameterValue("db2-sap-default-application-server", true));
		input.addLine("system-number", parameters.getParameterValue("db2-sap-system-number", true));
		input.addLine("username", parameters.getParameterValue("db2-sap-user", true));
		// The stored encrypted password goes through addPasswordLine rather than addLine.
		input.addPasswordLine("password", parameters.getParameterValue("db2-sap-encrypted-password", true));
		input.addLine("client-id", parameters.getParameterValue("db2-sap-client-id", true));

		// The script runs on the instance DB server, not on the collector server whose name is in
		// the input.
		runScript(getSetupProcess(), "ud-sap-verify", input, process.getInstanceDbServer());
	}

}
