/*
 * Returns the lines of a file that match a filter, inside a files scan. updateProbeParams
 * registers the file, the filter and a comment character, which defaults to "#". run0 reads the
 * matching lines for the same file and filter from the FilesProbeResult and splits them with the
 * regex into instance properties.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;

import org.jdom.Element;

public class GetLines extends AbstractScanFileChild {
	
	private static final String FILTER= "filter";
	private static final String COMMENT_CHAR = "commentChar";
	private static final String DEFAULT_COMMENT_CHAR = "#";

	public GetLines(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
		throws GenericDetectorException{
		super(parentCommand, commandElement, commandChildIndex);
	}


	//////////////////Implement the abstract methods of AbstractCommand/////////////////////////////////////////////
	
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		FilesProbeResult probeResult = (FilesProbeResult)((AbstractProbeCommand)m_parentCommand).getProbeResult();
		String absoluteFileName = getAbsoluteFileName();
		// The same "filter" attribute is registered in updateProbeParams, so the lookup key
		// matches the registered entry.
		String filter = getParam(FILTER);
		StringBuffer actualFileSB = new StringBuffer();
		String lines = probeResult.getLines(absoluteFileName, filter, actualFileSB);
		// A null or empty string yields an empty output, so no regex is applied to nothing.
		if ((lines != null) && (!lines.equals(""))){
			// All returned lines are parsed as one string, so a single regex run can produce
			// properties from several lines.
			String[] outputValues = parseByRegexPattern(lines, getRegex());		
			commandOutput.addCurrInstanceProperties(outputValues);
		}
		return commandOutput;
	}

	
	////////////////////////Implement the abstract methods defined in the interface ProbeCommandChild//////////////
	
	public void updateProbeParams(ProbeParams probeParams) {
		FilesProbeParams filesProbeParams = (FilesProbeParams)probeParams;
		String filter = getParam(FILTER);
		String absoluteFileName = getAbsoluteFileName();
		// Falls back to "#" when the element has no commentChar attribute.
		String commentChar = getParam(COMMENT_CHAR,DEFAULT_COMMENT_CHAR);
		filesProbeParams.addGetLinesEntry(absoluteFileName, filter, -1, commentChar);		
	}

}
