package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Adds the connected network installation to the general instance parameters.
 */
public class TuxedoAdditionalParameters extends GeneralAdditionalParameters
{
    /** Handle the instance additional parameters
     * @param instanceId the instance identifier
     * @param columns the collected columns for this instance
     * @param additionalParameters the hashtable passed to hold additional parameters
     */
    public void handleParameters(Integer instanceId, HashMap<String, String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
    {
        super.handleParameters(instanceId, columns, additionalParameters);
        
        final String SIZE = "NETWORK";
        // The name passed to the helper is "NETWORK", paired with the network installation code.
        addConnectedInstallationParameter(instanceId, columns, additionalParameters, RegisteredProductInsight.INSTALLATION_NETWORK, SIZE);
    }
}
