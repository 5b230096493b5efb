/*
 * Checks the SAP connection settings by running the or-verify-sap script against the collector's
 * database server. The entry is registered under the verify-advanced name passed to the base
 * verifier. It is mandatory only when the base class says so and install-sap-inter-point is true,
 * and execute also returns early when that flag is false. The script input is built line by line
 * from the server name, the instance name and six SAP fields, with the password added through
 * addPasswordLine.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSapVerify extends CollectionEntryVerifierNoResponse
{
	public EntryOracleSapVerify(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess, "verify-advanced");

		addScope("instance-name");
		addScope("install-sap-inter-point");
		addScope("oracle-sap-system-name");
		addScope("oracle-sap-default-application-server");
		addScope("oracle-sap-system-number");
		addScope("oracle-sap-user");
		addScope("oracle-sap-encrypted-password");
		addScope("oracle-sap-client-id");
		addScope("detected-proxy-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (!super.isMandatory())
			return false;

		if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
			return true;

		return false;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();

		if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
			return;

		// This one Server object supplies both the db-server line and the DbServer that the script
		// is run against.
		Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("db-server", server.getName());
		input.addLine("db-instance", parameters.getParameterValue("instance-name", true));
		// The SAP system name is sent under the system_id key; the script receives these key names
		// rather than the parameter names.
		input.addLine("system_id", parameters.getParameterValue("oracle-sap-system-name", true));
		input.addLine("default-app-server", parameters.getParameterValue("oracle-sap-default-application-server", true));
		input.addLine("system-number", parameters.getParameterValue("oracle-sap-system-number", true));
		input.addLine("username", parameters.getParameterValue("oracle-sap-user", true));
		// The password is the only field added with addPasswordLine; every other field uses
		// addLine.
		input.addPasswordLine("password", parameters.getParameterValue("oracle-sap-encrypted-password", true));
		input.addLine("client-id", parameters.getParameterValue("oracle-sap-client-id", true));

		ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-sap", input, server.getDbServer());
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}
}
