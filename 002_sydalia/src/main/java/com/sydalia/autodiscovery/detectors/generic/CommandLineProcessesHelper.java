/*
 * Takes the command line and process name from the process at the instance index in a processes
 * probe result. A null result gives "" for both.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;

import java.util.List;
import java.util.Map;

public class CommandLineProcessesHelper extends CommandLineHelper {

	public String getCommandLine(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		ProcessesProbeResult result = (ProcessesProbeResult)probeResult;
		String cmdLine = "";
		if (result != null) {	
			List<com.sydalia.autodiscovery.detectors.Process> processes = result.getProcesses().getProcesses();
			// The instance index must be a valid position in the process list; no fallback is
			// applied here.
			com.sydalia.autodiscovery.detectors.Process process = processes.get(instanceIdx);
			cmdLine = process.getCommandLine();
		}
		
		return cmdLine;
	}
	
	protected String getProcessName(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		ProcessesProbeResult result = (ProcessesProbeResult)probeResult;
		// Like getCommandLine, a null result yields an empty process name.
		String processName = "";
		if (result != null) {
			List<com.sydalia.autodiscovery.detectors.Process> processes = result.getProcesses().getProcesses();
			com.sydalia.autodiscovery.detectors.Process process = processes.get(instanceIdx);
			processName = process.getProcessName();
		}
		 return processName;
	}
	
	/**
	 * Left empty: this helper takes no metadata from its parent parameters.
	 */
	public void initMetaData(ParamsMetaData paramsMetaData,Map<String,String> parentParams) {
	}
	
}
