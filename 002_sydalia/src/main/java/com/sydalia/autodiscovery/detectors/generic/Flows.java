/*
 * Groups Flow commands. It produces no output of its own and maps each child's product name to
 * that child's instance primary key.
 */
package com.sydalia.autodiscovery.detectors.generic;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class Flows extends AbstractCommand {

	public Flows(AbstractCommand parentCommand,Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand,commandElement,commandChildIndex);
	}
	
	protected CommandOutput run0(String targetHostName,String targetOSType,int currInstanceIndex) {
		return null;
	}

	public Map<String,String[]> getInstancesPrimaryKeys() {
		Map<String,String[]> instancesPrimaryKeys = new HashMap<String,String[]>();
		AbstractCommand[] children = getChildren();
		for (int i=0;i<children.length;i++) {
			// Every child must be a Flow, or this cast throws ClassCastException.
			Flow currChild = (Flow)children[i];
			String[] currInstancePrimaryKey = currChild.getInstancePrimaryKey();
			if ((currInstancePrimaryKey != null) && (currInstancePrimaryKey.length > 0)) {
				String currProduct = currChild.getTemplateParam(Flow.PRODUCT_NAME);
				if (currProduct != null) {
					// Children with no key or no product are skipped. When two children share a
					// product, the later child's key is kept.
					instancesPrimaryKeys.put(currProduct,currInstancePrimaryKey); 
				}
			}
		}
		
		return instancesPrimaryKeys;
	}
}
