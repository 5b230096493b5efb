package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;

import org.jdom.Element;

/**
 * Switches the processes probe into collecting working directories, and optionally parent-process
 * working directories. It produces no output of its own.
 */
public class GetWorkingDir extends AbstractCommand implements ProbeCommandChild{
	
	private static final String CHECK_PARENT_PWD = "checkParentWorkingDir";

	public GetWorkingDir(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
	throws GenericDetectorException{
		super(parentCommand, commandElement, commandChildIndex);
	}

	public void updateProbeParams(ProbeParams probeParams) {
		
		//explicitly turn on the switch that makes the processes probe
		//fetch the working dir
		((ProcessesProbeParams)probeParams).setProcessWorkingDirInd();
		
		// Only a "true" value, in any letter case, turns on the parent-process lookup; a missing
		// or other value leaves it off.
		String checkParam = getParam(CHECK_PARENT_PWD);
		if (checkParam != null){
			if (Boolean.valueOf(checkParam)){
				((ProcessesProbeParams)probeParams).setParentProcessPWD();
			}
		}		
	}
	
	/**
	 * Returns true whatever the context holds.
	 */
	protected boolean shouldOutputProperties(Context context){
		return true;
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		//no op
		return null;
	}
	
	

}
