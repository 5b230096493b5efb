/*
 * A subclass supplies three hooks: the script's service id, its own leading input lines, and
 * whether its script writes the newer stdout format. The constructor lists as scope the four
 * parameters that execute reads. execute finds the collector server through the process proxy,
 * builds the input with auto input off, and passes it with the subclass's service id to runScript.
 * updateScriptProperties switches the script to the old format only when the hook says the newer
 * one is not supported.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

/**
 * Verifies the Siebel instance by running the technology's verification script on the collector
 * server, with the technology's lines first and then the Siebel connection details.
 */
public abstract class EntrySiebelVerifyInstance extends CollectionEntryVerifierNoResponse
{
	public EntrySiebelVerifyInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		// These four names are exactly the parameters that execute reads below.
		addScope("collector-server-machine-name");
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER);
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_USER);
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD);
	}

	protected abstract String getServiceIdForScript();

	protected abstract void setAdditionalInputLines(ScriptInput input) throws PssInternalException;

	/**
	 * @return false for a script that writes the 1.0 output (detections and messages only)
	 */
	protected abstract boolean supportNewScriptStdoutFormat();

	protected void updateScriptProperties(ScriptCollection script) throws PssInternalException
	{
		// When the newer format is supported, the script is left as it is.
		if (!supportNewScriptStdoutFormat())
		{
			script.setOldStdoutFormat(true, true);
		}
	}

	protected void execute() throws PssInternalException
	{
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);

		ScriptInput input = new ScriptInput();
		// Auto input is switched off before any line is added. The subclass lines go first, then
		// the gateway server, the user and the encrypted password.
		input.setAutoInput(false);
		setAdditionalInputLines(input);
		input.addLine("gateway-server", getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER, true));
		input.addLine("user", getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_USER, true));
		// The password goes through addLineDirect, which takes the parameter name and the
		// Parameters. The two lines above instead take an explicit key and a value that was
		// already read.
		input.addLineDirect(SetupProcessTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD, getParameters());
		runScript(getSetupProcess(), getServiceIdForScript(), input, server);
	}
}
