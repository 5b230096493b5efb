package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Detects "is-cluster"; products without cluster support never ask the user and always answer
 * false.
 */
public abstract class EntryIsCluster extends CollectionEntryDetectOneField {
	
	//=============================
	//Child classes methods
	//=============================
	
	/**
	 * returns true if clusters of objects are supported by this product
	 */	
	protected abstract boolean isClusterSuppported() throws PssInternalException;
	
	public EntryIsCluster(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * get the collection entry priority.
	 */
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "is-cluster";
	}
	
	/**
	 * true if enabled - that is, if the user should fill it
	 */
	@Override
	protected boolean isEnabled() throws PssInternalException {
		
		// if cluster are not supported - then don't ask - enabled disabled
		if (!isClusterSuppported()) {
			// Disabled so the user is not prompted when clusters cannot exist.
			return false;
		}
		
		return super.isEnabled();
	}

	/**
	 * get the default value
	 */
	@Override
	protected String getValue() throws PssInternalException {

		// if cluster are not supported - then it cant be a cluster
		if (!isClusterSuppported()) {
			return Boolean.toString(false);
		}
		
		// A null value leaves the field to be detected or asked in the usual way.
		return null;
	}
}
