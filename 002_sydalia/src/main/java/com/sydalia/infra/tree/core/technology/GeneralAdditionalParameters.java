/*
 * Builds extra per-instance parameters for the instances tree from rows of installation data, and
 * keeps them in a map from instance ID to Parameters that is shared across all rows.
 * handleParameters appends each row's installation code to the INSTALLATIONS list. Subclasses call
 * it first, then add technology-specific values through the protected helpers. Every write goes
 * through setParameterInAdditionalParameters, which creates an instance's Parameters on first use.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;

/**
 * Handle the general additinal parameters used in the instances tree. 
 *
 */
public class GeneralAdditionalParameters
{
	public static final String INSTALLATIONS = "INSTALLATIONS";
	
	/**
	 * Called once per row, so several rows for the same instance add up in the same entry.
	 */
	public void handleParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		String installationCode = entry.get("INSTALLATION_CODE");
		String installations = "";
		Parameters parameters = additionalParameters.get(instanceId);
		if (parameters != null)
		{
			String existing = parameters.getParameterValue(INSTALLATIONS, false);
			if(existing != null) {
				installations = existing;
			}
		}
		
		// Example: rows with codes A and then B for instance 7 give ",A" and then ",A,B", so the
		// value always starts with a comma.
		installations = installations + "," + installationCode; //This creates: "," + installationCode + "," + installationCode ...
		
		setParameterInAdditionalParameters(instanceId, INSTALLATIONS, installations, additionalParameters);
	}
	
	protected void setParameterInAdditionalParameters(Integer instanceId, String parameterName, boolean parameterValue, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		setParameterInAdditionalParameters(instanceId, parameterName, Boolean.toString(parameterValue), additionalParameters);
	}
	
	/**
	 * For an instance not seen before, a new Parameters is created and put in the map, so later
	 * lookups by instanceId find it.
	 */
	protected void setParameterInAdditionalParameters(Integer instanceId, String parameterName, String parameterValue, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		Parameters parameters = additionalParameters.get(instanceId);
		if(parameters == null)
		{
			parameters = new Parameters();
			additionalParameters.put(instanceId, parameters);
		}

		parameters.setParameter(parameterName, parameterValue);
	}
	
	protected void addConnectedInstallationParameter(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters,
	                                                              InstallationCode installationType, String guiName) throws PssInternalException
	{
		// Set the default installation connected (needs to be created before).
		Parameters parameters = additionalParameters.get(instanceId);
		// The "F" default is written only when the flag is absent. Once a matching row has set
		// "T", later rows for the instance that don't match leave it at "T".
		if(parameters == null || parameters.getParameter(guiName, false) == null) 
		{
			setParameterInAdditionalParameters(instanceId, guiName, "F", additionalParameters);
		}
		
		// Check if specific installation is connected so parameter should be changed to true.
		String installationCode = entry.get("INSTALLATION_CODE");
		if(installationCode != null && installationType.equals(installationCode))
		{
			setParameterInAdditionalParameters(instanceId, guiName, "T", additionalParameters);
		}
	}
	
	protected void handleClusterParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters, boolean handleEditAllowed) throws PssInternalException{
		// Rows that are not clusters store an empty CLUSTER_NAME. EDIT_ALLOWED is written as
		// "false" only for cluster rows when handleEditAllowed is set. CLUSTER_ID is copied from
		// the row in both cases.
		String clusterName = "";    
		if (isCluster(entry))
		{
			clusterName = entry.get("CLUSTER_NAME");

			if(handleEditAllowed) {
				setParameterInAdditionalParameters(instanceId, "EDIT_ALLOWED", false, additionalParameters);
			}
		}
		setParameterInAdditionalParameters(instanceId, "CLUSTER_NAME", clusterName, additionalParameters);
		setParameterInAdditionalParameters(instanceId, "CLUSTER_ID", entry.get("CLUSTER_ID"), additionalParameters);
	}

	protected boolean isCluster(HashMap<String, String> entry) throws PssInternalException
	{
		String clusterType = entry.get("CLUSTER_TYPE");
		EnhancedString clusterTypeES = new EnhancedString(clusterType);
		// Null, empty and STANDALONE types count as not a cluster; any other value counts as a
		// cluster.
		if(clusterTypeES.isEmptyOrNull() == true || ClusterType.STANDALONE.equals(clusterType))
		{
			return false;
		} 
		
		return true; 
	}

}
