/*
 * Registers a registry key pattern, built from the "folder" and "name" attributes, with the
 * parent's RegistryProbeParams. It produces no output itself. Its child GetRegistryValue rebuilds
 * the same pattern through getRegistryKeyPattern to find the key in the probe result.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.RegistryProbeParams;

import org.jdom.Element;

public class GetRegistryKey extends AbstractCommand implements ProbeCommandChild{
	
	/**
	 * Protected so GetRegistryValue can read the parent's params under these same attribute names.
	 */
	protected static final String REG_KEY_NAME_ATTRIBUTE = "name";
	protected static final String REG_KEY_FOLDER_ATTRIBUTE = "folder";

	public GetRegistryKey(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
		throws GenericDetectorException{
		
		super(parentCommand, commandElement,commandChildIndex);
	}
	
	public void updateProbeParams(ProbeParams probeParams) {
		String keyName = getParam(REG_KEY_NAME_ATTRIBUTE);
		String keyFolder = getParam(REG_KEY_FOLDER_ATTRIBUTE);
		String keyPattern = getRegistryKeyPattern(keyName, keyFolder);
		((RegistryProbeParams)probeParams).addRegistryKeyPattern(keyPattern);
		
	}
	
	/**
	 * Joins folder and name with one backslash; for example, folder "SOFTWARE" and name "Key" give
	 * "SOFTWARE\Key". A null folder gives the name alone.
	 */
	protected String getRegistryKeyPattern(String keyName, String keyFolder){
		String keyPattern;
		if (keyFolder != null){
			keyPattern = new StringBuffer().append(keyFolder).append("\\").append(keyName).toString();
		}
		else {
			keyPattern = keyName;
		}
		return keyPattern;
	}

	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		//no op
		return null;
	}

}
