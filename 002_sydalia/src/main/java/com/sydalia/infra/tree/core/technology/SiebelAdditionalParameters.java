/*
 * Adds to the general installation list the name and server of the database a Siebel instance
 * depends on, stored as DB_INSTANCE and DB_SERVER.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Handle the additional parameters used in the instances tree for SIEBEL instances
 *
 */
public class SiebelAdditionalParameters extends GeneralAdditionalParameters
{
	
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException 
	{
		super.handleParameters(instanceId, entry, additionalParameters);
		
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		if(dbInstance != null && dbInstance.getDependentMajorInstances().size() > 0)
		{
			// When there are several dependent major instances, only the first is used.
			DbInstance db = dbInstance.getDependentMajorInstances().getFirst().getMajorInstance();
			setParameterInAdditionalParameters(instanceId, "DB_INSTANCE", db.getName(), additionalParameters);
			setParameterInAdditionalParameters(instanceId, "DB_SERVER", db.getServer().getName(), additionalParameters);
		}
		else
		{
			// "N/A" is stored when the instance cannot be loaded or has no dependent major
			// instance, so both keys are always present after a row.
			setParameterInAdditionalParameters(instanceId, "DB_INSTANCE", "N/A", additionalParameters);
			setParameterInAdditionalParameters(instanceId, "DB_SERVER", "N/A", additionalParameters);
		}
	}
}
