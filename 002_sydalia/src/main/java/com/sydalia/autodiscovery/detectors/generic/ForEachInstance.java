/*
 * Command that returns no output of its own from run0. It runs the base pre-run with the same
 * context and ProbesManager only when the context holds at least one instance, and otherwise
 * returns 0.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbesManager;

import org.jdom.Element;

public class ForEachInstance extends AbstractCommand {

	public ForEachInstance(AbstractCommand parentCommand,Element element, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand,element,commandChildIndex);
	}	
	
	public CommandOutput run0(String targetHostName,String targetOSType,int currInstanceIndex) {
		return null;
	}
	
	protected int preRun(Context context,ProbesManager probesManager) {
		int rc;
		// no instances to iterate over, so the regular pre-run is not done
		if (context.getNumOfInstances() == 0) {
			rc = 0;
		}
		else {
			rc = super.preRun(context,probesManager);
		}
		return rc;
	}
}
