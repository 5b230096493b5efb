package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.HashMap;

/**
 * Collector-server additions to the general instance parameters, keyed by the instance identifier.
 */
public class SqlServerAdditionalParameters extends GeneralAdditionalParameters
{
    private static final String COLLECTOR_SERVER_NAME = "COLLECTOR_SERVER_NAME";

    /** Handle the instance additional parameters
     * @param instanceId the instance identifier
     * @param columns the collected columns for this instance
     * @param additionalParameters the hashtable passed to hold additional parameters
     */
    public void handleParameters(Integer instanceId, HashMap<String, String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
    {
        super.handleParameters(instanceId, columns, additionalParameters);

        Parameters para = additionalParameters.get(instanceId);

        // Default only when the entry exists and has no collector server name yet, so a value set
        // earlier is kept.
        if (para != null && para.getParameter(COLLECTOR_SERVER_NAME, false) == null)
        {
            // collector server name
            setParameterInAdditionalParameters(instanceId, COLLECTOR_SERVER_NAME, "None", additionalParameters);
        }

        String code = columns.get("INSTALLATION_CODE");
        if (code != null)
        {
            // Only a collector installation overrides the default; the value is copied from the
            // columns even if it is null there.
            if (RegisteredProductSqlServer.INSTALLATION_COLLECTOR.equals(code))
            {
                String v = columns.get(COLLECTOR_SERVER_NAME);
                setParameterInAdditionalParameters(instanceId, COLLECTOR_SERVER_NAME, v, additionalParameters);
            }
        }
    }
}
