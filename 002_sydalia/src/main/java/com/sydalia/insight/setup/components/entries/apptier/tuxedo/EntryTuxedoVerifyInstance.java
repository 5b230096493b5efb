/*
 * Verifies a Tuxedo instance by running the "is-tuxedo-verify" collection script on the collector
 * server, then runs "is-tuxedo-detect" to set the tuxedo-user-id parameter. The verify input comes
 * from the setup process. The detect input is built here from the instance server's installation
 * folder, a registry key for the server and instance, and the tuxedo-config-file parameter. The
 * user id step runs only after the verify invoke returns. The setup process must be a
 * SetupProcessTierTuxedo.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTuxedoVerifyInstance extends CollectionEntryVerifierNoResponse {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoVerifyInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, null);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("tuxedo-domain");
		addScope("instance-name");
		addScope("tuxedo-config-file");
		addScope("tuxedo-directory");
		addScope("tuxedo-version");
	}
	
	/** {@inheritDoc} */
	@Override
	protected void execute() throws PssInternalException {
		
		// get setup process
		SetupProcessTierTuxedo setupProcess = (SetupProcessTierTuxedo)getSetupProcess();
		
		// prepare script
		ScriptInput scriptInput = setupProcess.getTuxedoScriptInput();
		// Both scripts run on the collector DbServer, even though the registry key below is built
		// from the instance server's name.
		ScriptCollection detectScript = new ScriptCollection(setupProcess, "is-tuxedo-verify", scriptInput, setupProcess.getCollectorDbServer());
		detectScript.setOldStdoutFormat(true, false);
		
		// invoke the script
		detectScript.invoke();
		
		// detect the Tuxedo user id
		setTuxedoUserId(setupProcess);
	}

	/**
	 * Detects the Tuxedo user id.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	private void setTuxedoUserId(SetupProcessTierTuxedo setupProcess) throws PssInternalException {
		
		// prepare script input
		String instancesKey = "/registry/instances/tuxedo/" + setupProcess.getInstanceDbServer().getName() + "/" + setupProcess.getInstanceName();
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
		// For server "srv1" and instance "dom1" the key is /registry/instances/tuxedo/srv1/dom1,
		// and the next line appends "/tux_config <config file>" under that key.
		scriptInput.addLineWithoutValue(instancesKey);
		scriptInput.addLineWithoutValue(instancesKey + "/tux_config " + getParameters().getParameterValue("tuxedo-config-file", true));
		scriptInput.setAutoInput(false);
		
		// prepare script
		ScriptCollection detectScript = new ScriptCollection(setupProcess, "is-tuxedo-detect", scriptInput, setupProcess.getCollectorDbServer());
		detectScript.setOldStdoutFormat(true, true);
		
		// invoke the script
		detectScript.invoke();
		
		// detect the Tuxedo user id
		if (detectScript.isRunScriptRequired()) {
			boolean tuxedoUserSet = false;
			// Only ScriptResultDetect results are examined. The first one whose name ends with
			// tux_uid supplies the value and stops the loop, so any later match is ignored.
			for (ScriptResult scriptResult : detectScript.getScriptResults()) {
				if (!(scriptResult instanceof ScriptResultDetect)) {
					continue;
				}
				String key = ((ScriptResultDetect)scriptResult).getDetectedName();
				String value = ((ScriptResultDetect)scriptResult).getDetectedValue();
				
				// if the key ends with tux_uid - set the tuxedo user
				if (key.endsWith("tux_uid")) {
					getParameters().setParameter("tuxedo-user-id", value);
					tuxedoUserSet = true;
					break;
				}
			}
			// When the script had to run but returned no tux_uid result, the entry fails with an
			// InfraException instead of leaving the parameter unset.
			if (!tuxedoUserSet) {
				throw new InfraException(null, "could not find Tuxedo user id in script results");
			}
		} else {
			// When isRunScriptRequired is false, the user id falls back to the fixed value
			// tuxedo_user.
			getParameters().setParameter("tuxedo-user-id", "tuxedo_user");
		}
	}
}
