/*
 * Reads one named property from a configuration file inside a files scan. updateProbeParams
 * registers the file, the property name, the delimiter and the comment character with
 * FilesProbeParams. After probing, run0 fetches the value for the same file and name from the
 * FilesProbeResult and splits it with the regex into instance properties.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;

import org.jdom.Element;

public class GetConfigProperty extends AbstractScanFileChild {
	
	private static final String PARAM_NAME= "name";
	private static final String COMMENT_CHAR = "commentChar";
	private static final String DELIMITER_CHAR = "delimiter";
	
	/**
	 * Used by getParam when the element has no delimiter or commentChar attribute.
	 */
	private static final String DEFAULT_DELIMITER = "=";
	private static final String DEFAULT_COMMENT_CHAR = "#";

	public GetConfigProperty(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
		throws GenericDetectorException{
		super(parentCommand, commandElement, commandChildIndex);
	}


	//////////////////Implement the abstract methods of AbstractCommand/////////////////////////////////////////////
	
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		FilesProbeResult probeResult = (FilesProbeResult)((AbstractProbeCommand)m_parentCommand).getProbeResult();
		String absoluteFileName = getAbsoluteFileName();
		// Must match the name registered in updateProbeParams, or the result lookup finds nothing.
		String paramName = getParam(PARAM_NAME);
		StringBuffer actualFileSB = new StringBuffer();
		String paramValue = probeResult.getConfigFileProperty(absoluteFileName, paramName, actualFileSB);
		// A null value means no value came back for this file and name, so the output stays empty.
		if (paramValue != null){
			String[] outputValues = parseByRegexPattern(paramValue, getRegex());		
			commandOutput.addCurrInstanceProperties(outputValues);
		}
		return commandOutput;
	}

	
	////////////////////////Implement the abstract methods defined in the interface ProbeCommandChild//////////////
	
	public void updateProbeParams(ProbeParams probeParams) {
		FilesProbeParams filesProbeParams = (FilesProbeParams)probeParams;
		String absoluteFileName = getAbsoluteFileName();
		String paramName = getParam(PARAM_NAME);
		// Wrapped in a one-element array because the entry takes a list of names.
		String[] paramNames = {paramName};
		String delimiter = getParam(DELIMITER_CHAR,DEFAULT_DELIMITER);
		String commentChar = getParam(COMMENT_CHAR,DEFAULT_COMMENT_CHAR);

		// Each GetConfigProperty adds its own entry, one property per entry.
		filesProbeParams.addGetConfigPropertiesEntry(absoluteFileName,paramNames,null,delimiter,commentChar);		
	}

	
}
