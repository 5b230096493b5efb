/*
 * Reads one named value from a registry key found by a parent GetRegistryKey under a ScanRegistry.
 * initMetaData copies the parent key's name and folder into this command's params. run0 rebuilds
 * the key pattern, finds the key in the grandparent's RegistryProbeResult, trims the value and
 * splits it with the regex into instance properties.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.detectors.RegistryKey;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.RegistryProbeResult;

import java.util.Map;

import org.jdom.Element;

public class GetRegistryValue extends AbstractCommand implements ProbeCommandChild {
	
	private static final String REG_VALUE_NAME_ATTRIBUTE = "name";
	private static final String PARENT_REG_KEY_NAME_ATTRIBUTE = "keyName";

	public GetRegistryValue(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
 		throws GenericDetectorException{
		
		super(parentCommand, commandElement,commandChildIndex);
	}

	public void updateProbeParams(ProbeParams probeParams) {
		//no op - this command doesn't have probe params
	}
	
	/**
	 * Copies the parent key's name and folder into this command's params so run0 can rebuild the
	 * exact pattern the parent registered.
	 */
	protected void initMetaData(Element commandElement){
		super.initMetaData(commandElement);
		Map<String, String> parentParams = m_parentCommand.getTemplateParams();
		
		String name = parentParams.get(GetRegistryKey.REG_KEY_NAME_ATTRIBUTE);
		
		if (name != null){
			// Stored as "keyName" because this command's own "name" attribute is the value name.
			addParamMetaData(PARENT_REG_KEY_NAME_ATTRIBUTE, name, false);
		}
		
		String folder = parentParams.get(GetRegistryKey.REG_KEY_FOLDER_ATTRIBUTE);
		
		if (folder != null){
			addParamMetaData(GetRegistryKey.REG_KEY_FOLDER_ATTRIBUTE, folder, false);
		}
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		// Requires the tree shape ScanRegistry > GetRegistryKey > GetRegistryValue; any other
		// shape fails these casts.
		ScanRegistry grandParentCommand = (ScanRegistry)m_parentCommand.getParent();
		GetRegistryKey parentCommand = (GetRegistryKey)m_parentCommand;
	
		RegistryProbeResult result = (RegistryProbeResult)grandParentCommand.getProbeResult();
		CommandOutput commandOutput = null;
		// With no probe result the method returns null, while a missing key returns an empty
		// output.
		if (result != null){
			commandOutput = getNewCommandOutput();
			String keyName = getParam(PARENT_REG_KEY_NAME_ATTRIBUTE);
			String keyFolder = getParam(GetRegistryKey.REG_KEY_FOLDER_ATTRIBUTE);
			// Uses the parent's own method, so both commands build the pattern the same way.
			String registryKeyRequested = parentCommand.getRegistryKeyPattern(keyName, keyFolder);
			RegistryKey regKey = result.getRegistryKey(registryKeyRequested);
			if (regKey != null){
				String param = getParam(REG_VALUE_NAME_ATTRIBUTE);
				String regValue = regKey.getRegistryValue(param);
				if (regValue != null){
					// Surrounding whitespace is removed before parsing; a null value is passed to
					// the regex parse unchanged.
					regValue = regValue.trim();
				}
				String[] instanceProperties= parseByRegexPattern(regValue, getRegex());
				commandOutput.addCurrInstanceProperties(instanceProperties);				
			}
		}
		return commandOutput;
	}


}
