/*
 * Fetches one environment variable of each process found by a parent ScanProcesses.
 * updateProbeParams asks the processes probe to collect that variable. run0 looks up the current
 * process's PID and reads the variable's value for that PID from the ProcessesProbeResult, then
 * splits it with the regex into instance properties.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;

import org.jdom.Element;

public class GetEnvVar extends AbstractCommand implements ProbeCommandChild{
	
	private static final String ENV_VAR_NAME_ATTRIBUTE = "name";

	public GetEnvVar(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
		throws GenericDetectorException{
		super(parentCommand, commandElement, commandChildIndex);
	}

	public void updateProbeParams(ProbeParams probeParams) {
		// The "name" attribute is the variable name, registered so the probe collects it for every
		// process.
		String envVar = getParam(ENV_VAR_NAME_ATTRIBUTE);
		((ProcessesProbeParams)probeParams).addEnvVarToGet(envVar);	
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		// The parent must be a ScanProcesses; currInstanceIndex picks the process whose
		// environment is read.
		ScanProcesses parentCommand = (ScanProcesses)m_parentCommand;
		Process process = parentCommand.getProcess(currInstanceIndex);
		long pid = process.getPID();
		String envVarName = getParam(ENV_VAR_NAME_ATTRIBUTE);
		ProcessesProbeResult processesProbeResult = (ProcessesProbeResult)parentCommand.getProbeResult();
		// The value is looked up by PID and variable name, and whatever comes back goes straight
		// to the regex parse.
		String currEnvVarValue = processesProbeResult.getEnvVar(pid, envVarName);
		String[] instanceProperties = parseByRegexPattern(currEnvVarValue, getRegex());
		CommandOutput commandOutput = getNewCommandOutput();
		commandOutput.addCurrInstanceProperties(instanceProperties);
		return commandOutput;
	}

}
