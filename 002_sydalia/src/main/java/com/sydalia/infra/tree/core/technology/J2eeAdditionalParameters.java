/*
 * Adds the cluster parameters of a J2EE instance to the general installation list. It passes true,
 * so cluster rows also store EDIT_ALLOWED as "false".
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Handle the additional parameters used in the instances tree for J2EE instances
 *
 */
public class J2eeAdditionalParameters extends GeneralAdditionalParameters
{
	
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		// Runs first, so INSTALLATIONS is updated before the cluster values.
		super.handleParameters(instanceId, entry, additionalParameters);
		handleClusterParameters(instanceId, entry, additionalParameters, true);
	}
}
