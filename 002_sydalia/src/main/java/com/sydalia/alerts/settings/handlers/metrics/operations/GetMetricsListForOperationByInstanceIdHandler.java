/*
 * Answers a GUI request that lists the metrics of an instance, grouped, for the operations view.
 * Access depends on technology_id: AM requires general administrative view permission, and any
 * other value requires view permission on the given instance. buildResponse runs
 * GetMetricsListByInstanceNodes with the instance and technology ids. It appends one
 * JaxbAlertsMetricForOperation per result row, in the order the query returns them.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbAlertsMetricForOperation;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

public class GetMetricsListForOperationByInstanceIdHandler extends AlertsGUIRequestGetHandler
{    
    /**
     * Check the user's permissions.
     */
    public boolean userHasPermission() throws PssInternalException
    {
       String instanceId = getRequestElement().getAttributeValue("instance_id");
       String technologyId = getRequestElement().getAttributeValue("technology_id");
        if(technologyId.equals("AM"))
        {
            // This check takes no instance, unlike the AM branch in the compact-details handler,
            // which checks a technology permission.
            return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
        }
        else
        {
            return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceViewPermission(getUserId(), instanceId);
        }
    }

    /**
     * Build response Xml...
     * @param responseRowset Response rows' list
     * @throws PssInternalException Several kinds of errors.
     */
    public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
    {
        // Row value instantiation
        JaxbAlertsMetricForOperation row = null;
        
        // Get response rows' list
        List<JaxbRow> rows = responseRowset.getRow();

        // Get the input
        String instanceId = getRequestElement().getAttributeValue("instance_id");
        String technologyId = getRequestElement().getAttributeValue("technology_id");

        // Run the queries
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // The technology id also goes to the query, so the same instance can return a different
        // list for each technology.
        parameters.put("INSTANCE_ID", instanceId);
        parameters.put("TECHNOLOGY_ID", technologyId);
        I3DbQuery metricsQuery = new I3DbQuery("GetMetricsListByInstanceNodes", "in_alerts_settings.xml", parameters);
        
        // Read the indicator ID's and names
        while (metricsQuery.skipToNextRow())
        {
           // A fresh object is needed on every pass because each one is stored in the list;
           // reusing a single instance would leave every list entry pointing at the last row's
           // values.
           row = new JaxbAlertsMetricForOperation();
           row.setGROUPID(metricsQuery.getCurrentRowColumnValue("GROUP_ID"));
           row.setGROUPNAME(metricsQuery.getCurrentRowColumnValue("GROUP_NAME"));
           row.setGROUPNAMESORT(metricsQuery.getCurrentRowColumnValue("GROUP_NAME_SORT"));
           row.setINDICATORID(metricsQuery.getCurrentRowColumnValue("INDICATOR_ID"));
           row.setINDICATORNAME(metricsQuery.getCurrentRowColumnValue("INDICATOR_NAME"));
           row.setINDICATORNAMESORT(metricsQuery.getCurrentRowColumnValue("INDICATOR_NAME_SORT"));
           // These two fields are fixed and come from no query column: every row is flagged
           // "false" and carries the same Details... label.
           row.setFOROPERATION("false");
           row.setDETAILS("Details...");
           
           // Add the row to the response rows
           rows.add(row);
        }
    }
}
