/*
 * Reports the bit count of one file inside a files scan. updateProbeParams registers the file's
 * absolute name with FilesProbeParams before probing, and run0 later reads the count for that same
 * name from the parent's FilesProbeResult and emits it as one instance property.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;

import org.jdom.Element;

public class GetBitsNumber extends AbstractScanFileChild{

	public GetBitsNumber(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}


	//////////////////Implement the abstract methods of AbstractCommand/////////////////////////////////////////////
	
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex){
		CommandOutput commandOutput = getNewCommandOutput();
		// The parent must be an AbstractProbeCommand whose result is a FilesProbeResult; any other
		// parent fails this cast.
		FilesProbeResult probeResult = (FilesProbeResult)((AbstractProbeCommand)m_parentCommand).getProbeResult();
		String absoluteFileName = getAbsoluteFileName();
		StringBuffer actualFileSB = new StringBuffer();
		int bitsNumber = probeResult.getBitsNumber(absoluteFileName, actualFileSB);
		// A count of zero or below adds nothing, so the output stays empty.
		if (bitsNumber > 0){
			commandOutput.addCurrInstanceProperty(String.valueOf(bitsNumber));
		}
		return commandOutput;
	}


	////////////////////////Implement the abstract methods defined in the interface ProbeCommandChild//////////////
	
	public void updateProbeParams(ProbeParams probeParams) {
		FilesProbeParams filesProbeParams = (FilesProbeParams)probeParams;
		String absoluteFileName = getAbsoluteFileName();
		// Uses the same absolute name that run0 later looks up, so the registered entry and the
		// result lookup match.
		filesProbeParams.addGetBitsNumberEntry(absoluteFileName);		
	}

}
