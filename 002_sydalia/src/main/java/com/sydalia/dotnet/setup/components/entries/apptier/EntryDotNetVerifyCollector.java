/*
 * Verifies the collector by running the "dn-col-verify" script on the collector database server
 * with the chosen process name, type and setup mode. In edit mode, an entry of type "web" skips
 * the script.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetVerifyCollector extends CollectionEntryVerifierNoResponse
{
	
	public EntryDotNetVerifyCollector(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("process-name");
		addScope("type");
	}
	
	protected void execute() throws PssInternalException
	{
		// The cast ties this entry to SetupProcessTierDotNet processes.
		SetupProcessTierDotNet setupProcess = (SetupProcessTierDotNet)getSetupProcess();
		
		SetupMode mode = setupProcess.getMode();
		
		if (mode instanceof SetupModeEdit)
		{
			// Compares against the literal "web". Only edit mode with type "web" returns early;
			// every other combination of mode and type runs the script.
			if (getParameters().getParameterValue("type", true).equals("web"))
			{
				return;
			}
		}
		
		ScriptInput scriptInput = new ScriptInput();
		
		scriptInput.setAutoInput(false);
		// The home folder comes from getCollectorDbServer, and the script is run on that same
		// server.
		scriptInput.addLine("home-dir", setupProcess.getCollectorDbServer().getInstallationFolder());
		scriptInput.addLine("process-name", getParameters().getParameterValue("process-name", true));
		scriptInput.addLine("type", getParameters().getParameterValue("type", true));
		// Sends the setup mode's code to the script as install-mode.
		scriptInput.addLine("install-mode", mode.getCode());
		
		ScriptCollection scriptCollection = new ScriptCollection(getSetupProcess(), "dn-col-verify", scriptInput, setupProcess.getCollectorDbServer());
		
		scriptCollection.setOldStdoutFormat(true, false);
		
		scriptCollection.invoke();
	}
	
}
