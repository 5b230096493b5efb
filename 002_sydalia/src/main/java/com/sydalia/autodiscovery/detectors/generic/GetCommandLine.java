/*
 * Extracts the command line for the current instance of a parent process or services scan and
 * splits it into instance properties with the command's regex. A helper chosen by the parent's
 * type does the lookup. This command adds nothing to the probe params.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;

import org.jdom.Element;

public class GetCommandLine extends AbstractCommand implements ProbeCommandChild {
	
	private CommandLineHelper m_commandLineHelper;
	
	public GetCommandLine(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
	 	throws GenericDetectorException{
		
		super(parentCommand, commandElement,commandChildIndex);
		// The helper is picked by the parent's runtime type, with ScanProcesses checked first.
		if (m_parentCommand instanceof ScanProcesses){
			m_commandLineHelper = new CommandLineProcessesHelper();
		}
		else if(m_parentCommand instanceof ScanServices){
			m_commandLineHelper = new CommandLineServicesHelper();
		}
	}
	
	public void updateProbeParams(ProbeParams probeParams) {
		//nothing to do here			
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutputResult = null;
		ProbeResult probeResult = ((AbstractProbeCommand)m_parentCommand).getProbeResult();
		// currInstanceIndex selects which process or service of the parent's result is read; the
		// command's own params go in through getClonedParams.
		String argValue = m_commandLineHelper.getCommandLine(probeResult, currInstanceIndex, getClonedParams());
		// Every regex result becomes a property of the current instance.
		String[] instanceProperties = parseByRegexPattern(argValue, getRegex());
		commandOutputResult = getNewCommandOutput();
		commandOutputResult.addCurrInstanceProperties(instanceProperties);
		return commandOutputResult;
	}

	

	
}
