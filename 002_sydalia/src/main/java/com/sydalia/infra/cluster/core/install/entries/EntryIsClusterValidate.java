package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Rejects a true "is-cluster" when the subclass reports no cluster support; a false value always
 * passes.
 */
public abstract class EntryIsClusterValidate extends CollectionEntryNoResponse {

	//=============================
	//Child classes methods
	//=============================

	/**
	 * return true if we support clusters. 
	 * Some child classes might have their own rules
	 */
	protected abstract boolean isClusterSupport() throws PssInternalException; 
	
	//=============================
	//regular methods
	//=============================
	
	public EntryIsClusterValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("is-cluster");
	}
	
	@Override
	protected void execute() throws PssInternalException {
		
		//get the is cluster - 
		boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
		
		//if this is not a cluster - nothing to do here
		if (!isCluster) {
			return;
		}
		
		//if cluster are supported then move on, otherwise throw an error
		if (isClusterSupport()) {
			return;
		}
		
		//this is a cluster but we don't support cluster - throw an error
		InfraException e = new InfraException(null, "cluster not supported");
		// 17571 is the error number carried by the thrown exception.
		e.setErrorNumber(17571);
		throw e;
	}
}
