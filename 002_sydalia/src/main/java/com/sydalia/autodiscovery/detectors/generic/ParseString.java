package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import org.jdom.Element;

public class ParseString extends AbstractCommand implements ProbeCommandChild {

	private static final String STRING = "string";
	private static final String REPLACE_WITH = "replaceWith";
	
	public ParseString(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}
	
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		String str = getParam(STRING);
		// The string parameter may already have had its input properties substituted by getParam.
		String[] instanceProperties = parseByRegexPattern(str, getRegex());
		/* Don't add any output properties if no instance properties were found */
		if (instanceProperties != null && instanceProperties.length > 0) {
			/* Optionally replace the found properties with values from the replaceWith parameter */
			String[] replaceWithValues = null;
			String replaceWith = getParam(REPLACE_WITH);
			if (replaceWith != null) {
				replaceWithValues = StringUtils.stringToArray(replaceWith, ",");
				/* Verify that the length of values equals to the length of the found properties */
				if (replaceWithValues.length != instanceProperties.length) {
					throw new GenericDetectorRuntimeException(5, "Invalid replaceWith parameter for command " + 
							getID() + ": size does not match the number of output properties");
				}
				/* replace every property value with a corresponding value from the replaceWith parameter */
				for (int i=0; i < replaceWithValues.length; i++) {
					// The regex result is used only to decide that there is a match and how many
					// values it yields; the values themselves are replaced by constants.
					instanceProperties[i] = replaceWithValues[i];
				}
			}
			commandOutput.addCurrInstanceProperties(instanceProperties);
		}
		
		return commandOutput;
	}
	
	/**
	 * Parsing a given string needs nothing from the probe, so no probe parameters are added.
	 */
	public void updateProbeParams(ProbeParams probeParams) {
	}
}
