package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An entry to verify the RAC instances selected by the user against the detected ones.
 */
public class EntryOaRacInstancesVerify extends CollectionEntryNoResponse {

	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaRacInstancesVerify(SetupProcess process) throws PssInternalException {
		super(process);
		
		// make sure the instance is known
		addScope("oracle-instance-name");	
		
		// make sure the collector server is known
		addScope("collector-server-machine-name");	
		
		// make sure we know the collected RAC instances
		addScope("oa-rac-instances");	
	}
	

	/**
	 * Executes the action
	 * @throws PssInternalException on error 
	 */
	protected void execute() throws PssInternalException {
		// we get the collected complex parameter as is selected by user
		ComplexParameter selected = (ComplexParameter) getParameters().getParameter("oa-rac-instances", true);
		
		// get the calculated one from the RAC instances entry
		CollectionEntries entries = getEntries();
		// The detected rows are recomputed here and not read from stored defaults, so they reflect
		// the current instance and server.
		EntryOaRacInstances racInstances = 
			(EntryOaRacInstances)entries.getFirstEntryByClass(EntryOaRacInstances.class);		
		// The user's selection is checked against the freshly detected RAC instances.
		selected.verifyCollection(racInstances.getComplexParameter());		
	}
}
