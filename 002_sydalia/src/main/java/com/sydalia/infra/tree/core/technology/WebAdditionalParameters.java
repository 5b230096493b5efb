/*
 * Fills in the additional parameters a web instance needs on top of the general ones. After the
 * base and cluster handling, it gives CLIENT_SIDE and SERVER_SIDE a default of "F" when unset,
 * then sets either one to "T" when the installation code matches dynamic instrumentation or
 * filters. Last, it stores the web server type and the extended-data flag. Both are read under a
 * registry path built from the instance name, host, cluster alias and whether its cluster is real.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.types.InstallationCodeWebDynamicInstrumentation;
import com.sydalia.web.setup.components.types.InstallationCodeWebFilters;

import java.util.HashMap;

public class WebAdditionalParameters extends GeneralAdditionalParameters
{
    public static final String CLIENT_SIDE = "CLIENT_SIDE";
    public static final String SERVER_SIDE = "SERVER_SIDE";
    public static final String TYPE = "WEB_SERVER_TYPE";
    public static final String EXTENDED_INFORMATION = "EXTENDED_INFORMATION";

    /** Handle the instance additional parameters
     * @param instanceId the instance identifier
     * @param columns the collected columns for this instance
     * @param additionalParameters the hashtable passed to hold additional parameters
     */
    public void handleParameters(Integer instanceId, HashMap<String, String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
    {
        super.handleParameters(instanceId, columns, additionalParameters);

        handleClusterParameters(instanceId, columns, additionalParameters, true);

        String code = columns.get("INSTALLATION_CODE");
        
        Parameters para = additionalParameters.get(instanceId);
        // Defaults apply only when the parameter is absent, so a value already stored for the
        // instance is kept. If no Parameters object exists for the instance, no default is set
        // here.
        if (para != null && para.getParameter(CLIENT_SIDE, false) == null)
        {
            // client side defaults to false
            setParameterInAdditionalParameters(instanceId, CLIENT_SIDE, "F", additionalParameters);
        }
        if (para != null && para.getParameter(SERVER_SIDE, false) == null)
        {
            // server side defaults to false
            setParameterInAdditionalParameters(instanceId, SERVER_SIDE, "F", additionalParameters);
        }
        
        
        // Runs after the defaults so that a matching code turns the flag to "T". A code matching
        // neither installation type leaves both flags as they were.
        if (code.equals(new InstallationCodeWebDynamicInstrumentation().getCode()))
        {
            setParameterInAdditionalParameters(instanceId, CLIENT_SIDE, "T", additionalParameters);
        }

        if (code.equals(new InstallationCodeWebFilters().getCode()))
        {
            setParameterInAdditionalParameters(instanceId, SERVER_SIDE, "T", additionalParameters);
        }
        
        getRegistryItems(instanceId, columns, additionalParameters);
    }

    private void getRegistryItems(Integer instanceId, HashMap<String, String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
    {
        WebRegistry keys = getWebRegistry(columns);
        // The server type sits under the instance's general registry path followed by
        // "general/web-server-type".
        String serverTypePath = new StringBuffer().append(keys.getPathGeneral(true)).append("general/web-server-type").toString();
        // Stays "unknown" when the instance cannot be loaded or the lookup throws. The exception
        // is swallowed so that TYPE is still set.
        String type = "unknown";
        try
        {
            DbInstance instance = DbInstance.loadById(instanceId, true);
            // A remote instance reports its vendor as the server type. Otherwise the value is read
            // from the registry through the instance's proxy.
            if (ThinInstance.isRemote(instance))
            {
                type = instance.getVendor();
            }
            else
            {
                DbProxy proxy = instance.getProxy();
                type = RegistryWrapper.getValue(serverTypePath, proxy);
            }
        }
        catch (Exception e)
        {
            // shrug, nothing to do
        }

        setParameterInAdditionalParameters(instanceId, TYPE, type, additionalParameters);

        String extendedKey = new StringBuffer().append(keys.getPathGeneral(true)).append("client-side/collect-extended-data").toString();
        // The same fallback applies here: "false" is kept if the registry read throws.
        String extendedValue = "false";
        try
        {
            extendedValue = QuickRegistry.getValue(extendedKey);
        }
        catch (Exception e)
        {
            // shrug, nothing to do
        }

        setParameterInAdditionalParameters(instanceId, EXTENDED_INFORMATION, extendedValue, additionalParameters);
    }

    private WebRegistry getWebRegistry(HashMap<String, String> columns) throws PssInternalException
    {
        String instanceName = columns.get("INSTANCE_NAME");
        String hostname = columns.get("INSTANCE_SERVER_NAME");
        String clusterAlias = columns.get("CLUSTER_NAME");
        String tempClusterType = columns.get("CLUSTER_TYPE");
        boolean isAreal = false;
        // Only a non-empty CLUSTER_TYPE equal to ClusterType.REAL marks the cluster as real. For
        // example, null, "" or any other type gives false.
        if (!new EnhancedString(tempClusterType).isEmptyOrNull() && ClusterType.REAL.equals(tempClusterType))
        {
            isAreal = true;
        }

        WebRegistry keys = new WebRegistry(hostname, instanceName, isAreal, clusterAlias);

        return keys;
    }
}
