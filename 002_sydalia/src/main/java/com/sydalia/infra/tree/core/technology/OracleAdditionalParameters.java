/*
 * Adds the cluster parameters of an Oracle instance without the EDIT_ALLOWED flag. For cluster
 * rows only, it also adds the physical cluster ID and name.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Handle the additinal parameters used in the instances tree for Oracle instances
 *
 */
public class OracleAdditionalParameters extends GeneralAdditionalParameters
{
	
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		super.handleParameters(instanceId, entry, additionalParameters);
		handleClusterParameters(instanceId, entry, additionalParameters, false);
		
		// Uses the same test as handleClusterParameters, so CLUSTER_PHYSICAL_ID and
		// CLUSTER_PHYSICAL_NAME are written only when CLUSTER_NAME was taken from the row.
		// Standalone rows leave them unset.
		if (isCluster(entry))
		{
			String physicalId = entry.get("CLUSTER_PHYSICAL_ID");
			String physicalName = entry.get("CLUSTER_PHYSICAL_NAME");
			
			setParameterInAdditionalParameters(instanceId, "CLUSTER_PHYSICAL_ID", physicalId, additionalParameters);
			setParameterInAdditionalParameters(instanceId, "CLUSTER_PHYSICAL_NAME", physicalName, additionalParameters);
		}
	}

}
