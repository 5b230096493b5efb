/*
 * Uses the service command from a services probe result as the command line. It takes the service
 * at the instance index, or the first service when the index is negative.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.detectors.Service;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ServicesProbeResult;

import java.util.Map;

public class CommandLineServicesHelper extends CommandLineHelper {

	public String getCommandLine(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		String commandLine = "";
		ServicesProbeResult servicesProbeResult = (ServicesProbeResult)probeResult;
		if (servicesProbeResult != null) {	
			Service[] services = servicesProbeResult.getServices();
			Service currService;
			if (instanceIdx >= 0) {
				currService = services[instanceIdx];
			}
			else {
				currService = services[0];
			}	
			commandLine = currService.getServiceCommand();
		} 
		return commandLine;
	}
	
	protected String getProcessName(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		// An empty process name never counts as Java, so "-D" arguments are matched as "name "
		// like any other argument.
		return "";
	}

}
