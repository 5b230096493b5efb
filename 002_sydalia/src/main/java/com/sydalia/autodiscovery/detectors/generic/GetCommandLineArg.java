/*
 * Extracts one command-line argument for the current instance and splits it into instance
 * properties with the regex. A process, services or standard helper, chosen by the parent's type,
 * does the lookup. This command registers no probe params.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;

import org.jdom.Element;

public class GetCommandLineArg extends AbstractCommand implements ProbeCommandChild {
	
	public static final String COMMAND_LINE_ATTRIBUTE = "commandLine";
	
	private CommandLineHelper m_commandLineHelper;

	public GetCommandLineArg(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
		throws GenericDetectorException{
	
		super(parentCommand, commandElement, commandChildIndex);
		// Three-way choice: ScanProcesses, then ScanServices, and the standard helper for any
		// other parent.
		if (m_parentCommand instanceof ScanProcesses){
			m_commandLineHelper = new CommandLineProcessesHelper();
		}
		else if (m_parentCommand instanceof ScanServices){
			m_commandLineHelper = new CommandLineServicesHelper();
		}
		else {
			m_commandLineHelper = new CommandLineStandardHelper();
		}
	}
	
	public void updateProbeParams(ProbeParams probeParams) {
		//nothing to do here
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutputResult = null;
		ProbeResult probeResult = null;
		
		// Stays null when the parent is not a probe command, so the standard helper is then called
		// with a null probe result.
		if (m_parentCommand instanceof AbstractProbeCommand){
			probeResult = ((AbstractProbeCommand)m_parentCommand).getProbeResult();
		}
		
		// The helper receives the current instance index and the command's cloned params, and it
		// decides which argument is returned.
		String argValue = m_commandLineHelper.getCommandLineArg(probeResult, currInstanceIndex,getClonedParams());
		String[] instanceProperties = parseByRegexPattern(argValue, getRegex());
		commandOutputResult = getNewCommandOutput();
		commandOutputResult.addCurrInstanceProperties(instanceProperties);
		return commandOutputResult;
	}

	

	
}
