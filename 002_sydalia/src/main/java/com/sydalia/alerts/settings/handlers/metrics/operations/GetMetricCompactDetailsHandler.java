/*
 * Answers a GUI request for the compact settings of one metric on one instance. userHasPermission
 * gates the request: a technology_id of AM is checked against the technology-level view permission
 * for IN, and any other value against view permission on the requested instance. buildResponse
 * runs two named queries from in_alerts_settings.xml with the same indicator and instance
 * parameters. It reads the first row of each, turns the three Y flags into YES/NO labels, and
 * appends exactly one JaxbGetMetricCompactDetails row to the response rowset.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbGetMetricCompactDetails;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

public class GetMetricCompactDetailsHandler extends AlertsGUIRequestGetHandler
{    
    /**
     * Check the user's permissions.
     */
    public boolean userHasPermission() throws PssInternalException
    {
       String instanceId = getRequestElement().getAttributeValue("instance_id");
       String technologyId = getRequestElement().getAttributeValue("technology_id");
        // The exact string AM switches to a technology-wide check that ignores instanceId, so the
        // instance attribute matters only on the else branch.
        if(technologyId.equals("AM"))
        {
            return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(), "IN");
        }
        else
        {
            return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceViewPermission(getUserId(), instanceId);
        }
    }

    /**
     * Build response Xml...
     * @param responseRowset Response rows
     * @throws PssInternalException Several kinds of errors.
     */
    public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
    {
        // Get response rows' list
        List<JaxbRow> rows = responseRowset.getRow();
        
        // Get the input
        String metricId = getRequestElement().getAttributeValue("indicator_id");
        String instanceId = getRequestElement().getAttributeValue("instance_id");

        // Run the queries
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Both queries below receive this same table, so each is filtered by the indicator and the
        // instance.
        parameters.put("INDICATOR_ID", metricId);
        parameters.put("INSTANCE_ID", instanceId);
        I3DbQuery query = new I3DbQuery("GetMetricCompactDetails", "in_alerts_settings.xml", parameters);
        I3DbQuery actionsQuery = new I3DbQuery("GetMetricActionsSummary", "in_alerts_settings.xml", parameters);
        // Each query is advanced once so that every getCurrentRowColumnValue call below reads its
        // first row, and no further rows are read.
        query.skipToNextRow();
        actionsQuery.skipToNextRow();
        
        // Build the JaxbRow that represents the fields values
        JaxbGetMetricCompactDetails row = new JaxbGetMetricCompactDetails();

        // Treat the ISENABLED
        String isEnabled = query.getCurrentRowColumnValue("IS_ENABLED");
        
        // Treat the KEY_METRIC
        String keyMetric = query.getCurrentRowColumnValue("KEY_METRIC");
        
        // Treat the IGNORE_PLANNED_DOWNTIME
        String ignorePlannedDowntime = query.getCurrentRowColumnValue("IGNORE_PLANNED_DOWNTIME");

        // Handle is enabled
        if (isEnabled.equals("Y"))
        {
            isEnabled = "YES";
        }
        else
        {
            isEnabled = "NO";
        }

        // Handle key metric
        if (keyMetric.equals("Y"))
        {
            keyMetric = "YES";
        }
        else
        {
            keyMetric = "NO";
        }

        // Handle ignore planned downtime
        if (ignorePlannedDowntime.equals("Y"))
        {
            ignorePlannedDowntime = "YES";
        }
        else
        {
            ignorePlannedDowntime = "NO";
        }

        // The three flags are sent as the converted labels, while the sampling, threshold and list
        // fields pass through exactly as the query returned them.
        row.setISENABLED(isEnabled);
        row.setKEYMETRIC(keyMetric);
        row.setSAMPLINGRATE(query.getCurrentRowColumnValue("SAMPLING_RATE"));
        row.setSAMPLINGPERIOD(query.getCurrentRowColumnValue("SAMPLING_PERIOD"));
        row.setIGNOREPLANNEDDOWNTIME(ignorePlannedDowntime);
        row.setTIMINGBASE(query.getCurrentRowColumnValue("TIMING_BASE"));
        row.setWARNINGTHRESHOLD(query.getCurrentRowColumnValue("WARNING_THRESHOLD"));
        row.setCRITICALTHRESHOLD(query.getCurrentRowColumnValue("CRITICAL_THRESHOLD"));
        row.setINCLUDELIST(query.getCurrentRowColumnValue("INCLUDE_LIST"));
        row.setEXCLUDELIST(query.getCurrentRowColumnValue("EXCLUDE_LIST"));
        row.setMINVALUETOSAMPLE(query.getCurrentRowColumnValue("MIN_VALUE_TO_SAMPLE"));
        
        // The alert action columns come from the current row of the second query, not the first,
        // so the response merges the two result sets into one row.
        row.setMSGBOX(actionsQuery.getCurrentRowColumnValue("MSGBOX"));
        row.setMAIL(actionsQuery.getCurrentRowColumnValue("MAIL"));
        row.setPROGRAM(actionsQuery.getCurrentRowColumnValue("PROGRAM"));
        row.setSNMP(actionsQuery.getCurrentRowColumnValue("SNMP"));
        row.setMOM(actionsQuery.getCurrentRowColumnValue("MOM"));
        row.setSCOM(actionsQuery.getCurrentRowColumnValue("SCOM"));

        // Add the row to the response rows
        rows.add(row);
    }
}
