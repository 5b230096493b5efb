/*
 * Extends the general parameters of an OA instance with an INSIGHT flag, which becomes "T" once
 * any row's installation code matches the OA Insight installation. It also stores the name and
 * server of the first dependent major instance as DATABASE_INSTANCE and DATABASE_SERVER.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Handle the additional parameters used in the instances tree for OA instances
 *
 */
public class OaAdditionalParameters extends GeneralAdditionalParameters
{
	
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException 
	{
		super.handleParameters(instanceId, entry, additionalParameters);
		addConnectedInstallationParameter(instanceId, entry, additionalParameters, RegisteredProductInsight.INSTALLATION_OA, "INSIGHT");

		// The instance is loaded again for every row, and each row rewrites the two database
		// values.
		DbInstance oaInstance = DbInstance.loadById(instanceId, true);
		if(oaInstance != null && oaInstance.getDependentMajorInstances().size() != 0)
		{
			DbInstance orInstance = oaInstance.getDependentMajorInstances().getFirst().getMajorInstance();
			setParameterInAdditionalParameters(instanceId, "DATABASE_INSTANCE", orInstance.getName(), additionalParameters);
			setParameterInAdditionalParameters(instanceId, "DATABASE_SERVER", orInstance.getServer().getName(), additionalParameters);
		}
		else
		{
			// "None" is stored when the instance is not found or has no dependent major instance.
			setParameterInAdditionalParameters(instanceId, "DATABASE_INSTANCE", "None", additionalParameters);
			setParameterInAdditionalParameters(instanceId, "DATABASE_SERVER", "None", additionalParameters);
		}
	}
}
