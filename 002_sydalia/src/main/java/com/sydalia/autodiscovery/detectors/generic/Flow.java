/*
 * Publishes a flow's product name and instance primary key as global properties, and exposes that
 * key as a list of property names.
 */
package com.sydalia.autodiscovery.detectors.generic;

import org.jdom.Element;

public class Flow extends AbstractCommand {
	
	public static final String PRODUCT_NAME = "productName";
	public static final String INSTANCE_PRIMARY_KEY = "instancePrimaryKey";
	
	/**
	 * Evaluates to "_instancePrimaryKey", which keeps the global property apart from the parameter
	 * name.
	 */
	public static final String INSTANCE_PRIMARY_KEY_GLOBAL_PROPERTY = "_" + INSTANCE_PRIMARY_KEY;
	
	public Flow(AbstractCommand parentCommand,Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand,commandElement,commandChildIndex);
	}
	
	protected CommandOutput run0(String targetHostName,String targetOSType,int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		
		String productName = getParam(PRODUCT_NAME);
		String instancePrimaryKeyStr = getParam(INSTANCE_PRIMARY_KEY);
		
		// Absent or empty parameters are dropped by addGlobalProperty unless empty output
		// properties are enabled.
		commandOutput.addGlobalProperty(PRODUCT_NAME,productName);	
		commandOutput.addGlobalProperty(INSTANCE_PRIMARY_KEY_GLOBAL_PROPERTY,instancePrimaryKeyStr);	
		
		return commandOutput;
	}

	public String[] getInstancePrimaryKey() {
		String[] instancePrimaryKey = null;
		// Reads the template parameter rather than the run-time one and splits it on commas, so
		// "host,port" becomes ["host","port"]. A null or "" value gives null.
		String instancePrimaryKeyStr = getTemplateParam(INSTANCE_PRIMARY_KEY);
		if ((instancePrimaryKeyStr != null) && (!instancePrimaryKeyStr.equals(""))) {
			instancePrimaryKey = instancePrimaryKeyStr.split(",");
		}
		return instancePrimaryKey;		
	}
}
