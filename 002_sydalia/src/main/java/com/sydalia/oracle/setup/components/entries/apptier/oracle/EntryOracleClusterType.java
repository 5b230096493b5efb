/*
 * Exposes the detected Oracle cluster type as a one-field entry whose required field and only
 * scope are the same parameter.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleClusterType extends CollectionEntryDetectOneField
{
	public EntryOracleClusterType(SetupProcess setupProcess) throws PssInternalException 
	{
		super(setupProcess);
		this.addScope("detected-oracle-cluster-type");
	}
	
	protected String getRequiredField() throws PssInternalException {
		return "detected-oracle-cluster-type";
	}
	
	protected void handleDefaults() throws PssInternalException {
		// The default is a copy of the parameter's current value.
		this.getDefaults().setDefaultValue("detected-oracle-cluster-type",this.getParameters().getParameterValue("detected-oracle-cluster-type",true));
	}

}
