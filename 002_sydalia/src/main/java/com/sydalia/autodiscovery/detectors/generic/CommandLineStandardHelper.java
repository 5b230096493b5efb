/*
 * Reads the command line directly from the "commandLine" parameter. The process name is the file
 * name of the command that ScanProcesses finds at the start of that line.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.shared.util.FileUtils;

import java.util.Map;

public class CommandLineStandardHelper extends CommandLineHelper {

	public String getCommandLine(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		String commandLine = params.get("commandLine");
		return commandLine;
	}
	
	protected String getProcessName(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		String commandLine = params.get("commandLine");
		String processName  = "";
		// With no "commandLine" parameter, or no command found in it, the process name stays ""
		// and Java argument handling stays off.
		if (commandLine != null) {
			String command = ScanProcesses.getFullCommandFromCommandLine(commandLine);
			if (!command.equals("")) {
				processName = FileUtils.extractFileNameFromFullPath(command);
			}
		}
		return processName;
	}
	
	public void initMetaData(ParamsMetaData paramsMetaData,Map<String,String> parentParams) {
	}
	
}
