/*
 * Adds a SAP_SYSTEM parameter to the general installation list; it holds the SAP system that
 * InstallerInstanceSap derives from the instance loaded by ID.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Handle the additional parameters used in the instances tree for SAP instances
 *
 */
public class SapAdditionalParameters extends GeneralAdditionalParameters
{
	public static final String SAP_SYSTEM = "SAP_SYSTEM";
	
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> entry, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException 
	{
		super.handleParameters(instanceId, entry, additionalParameters);
		// The instance is loaded for every installation row, and each row writes SAP_SYSTEM again
		// under the same name.
		DbInstance sapInstance = DbInstance.loadById(instanceId, true);
		String sapSystem =  InstallerInstanceSap.getSapSystem(sapInstance);
		setParameterInAdditionalParameters(instanceId, SAP_SYSTEM, sapSystem, additionalParameters);
	}
}
