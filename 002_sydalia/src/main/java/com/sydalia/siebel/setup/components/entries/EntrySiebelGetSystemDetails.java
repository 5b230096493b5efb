/*
 * Runs a technology-specific detection script on the collector server named in the parameters,
 * feeding it the chosen Siebel database instance name plus the subclass's extra input lines. It
 * stores the detected path and enterprise name as parameters, which EntrySiebelGetPath and
 * EntrySiebelGetInstanceName then offer. Subclasses supply the script service id, the extra input
 * and whether the script writes the newer stdout format.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

/**
 * Detects the Siebel installation path and enterprise name by running the technology's detection
 * script on the collector server; the path and instance name entries offer what it finds.
 */
public abstract class EntrySiebelGetSystemDetails extends CollectionEntryVerifierNoResponse
{
	public static final String PARAMETER_DETECTED_SIEBEL_PATH = "detected-siebel-path";
	public static final String PARAMETER_DETECTED_SIEBEL_ENTERPRISE_NAME = "detected-siebel-enterprise-name";

	public EntrySiebelGetSystemDetails(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		// These scopes are the parameters execute reads, the collector server and database
		// instance name, plus the detected proxy id.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
	}

	protected abstract String getServiceIdForScript();

	protected abstract void setAdditionalInputLines(ScriptInput input) throws PssInternalException;

	/**
	 * @return false for a script that writes the 1.0 output (detections and messages only)
	 */
	protected abstract boolean supportNewScriptStdoutFormat();

	protected void updateScriptProperties(ScriptCollection script) throws PssInternalException
	{
		if (!supportNewScriptStdoutFormat())
		{
			// Only old-format scripts get setOldStdoutFormat(true, true); new-format ones keep the
			// script's default.
			script.setOldStdoutFormat(true, true);
		}
	}

	protected void execute() throws PssInternalException
	{
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		// The collector server is loaded from the proxy by name first, because runScript needs the
		// server to run on.
		DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);

		ScriptInput input = new ScriptInput();
		input.addLine("database-instance-name", getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true));
		setAdditionalInputLines(input);
		ScriptCollection script = runScript(getSetupProcess(), getServiceIdForScript(), input, server);

		for (ScriptResultDetect detect : script.getScriptDetections())
		{
			String name = detect.getDetectedName();
			// Detections match by name suffix: a name ending in "path" fills the path parameter,
			// one ending in "enterprise-name" fills the enterprise name, and any other is ignored.
			// The path test comes first.
			if (name.endsWith("path"))
			{
				setParameterAndForceDefaults(PARAMETER_DETECTED_SIEBEL_PATH, detect.getDetectedValue());
			}
			else if (name.endsWith("enterprise-name"))
			{
				setParameterAndForceDefaults(PARAMETER_DETECTED_SIEBEL_ENTERPRISE_NAME, detect.getDetectedValue());
			}
		}
	}
}
