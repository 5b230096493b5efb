/*
 * Lists the metric indicators of an instance or technology together with their enabled state,
 * returning one response row per indicator. userHasPermission and buildResponse both read the
 * instance_id and technology_id attributes of the request element. The permission check chooses a
 * view right from those two values. buildResponse passes the same values to the
 * GetMetricsAvailability query in in_alerts_settings.xml and maps each result row onto a
 * JaxbAlertsMetricAvailability.
 */
package com.sydalia.alerts.settings.handlers.metrics.activities;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbAlertsMetricAvailability;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

public class GetMetricsAvailabilityByInstanceIdHandler extends AlertsGUIRequestGetHandler
{
    
    public boolean userHasPermission ()throws PssInternalException
    {
    	// technologyId is compared right away, so the request must carry a technology_id
    	// attribute.
    	String instanceId = getRequestElement().getAttributeValue("instance_id");
    	String technologyId = getRequestElement().getAttributeValue("technology_id");
    	// For "AM" the instance id plays no part: the check is the technology-level view right for
    	// "IN". Every other technology gets a technology-wide or a single-instance view check.
    	if (technologyId.equals("AM"))
    		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(), "IN");
    	else{
     	   // "-99" stands for all instances of the technology
     	   if (instanceId.equals("-99"))
     		   return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(), technologyId);
     	   else
     	       return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceViewPermission(getUserId(), instanceId);
    	}  
    }

    @Override
    public void buildResponse (JaxbRowset responseRowset)throws PssInternalException
    {
    	I3DbQuery metricsIndicatorsQuery;
    	JaxbAlertsMetricAvailability row = null;
    	// Rows are appended to the list returned by getRow(), the same way the update handlers add
    	// their single row.
    	List<JaxbRow> rows = responseRowset.getRow();
    	String instanceId = getRequestElement().getAttributeValue("instance_id");
    	String technologyId = getRequestElement().getAttributeValue("technology_id");

    	Hashtable<String, String> parameters = new Hashtable<String, String>();
    	parameters.put("INSTANCE_ID", instanceId);
    	parameters.put("TECHNOLOGY_ID", technologyId);
        // The two attribute strings go to the query unchanged under INSTANCE_ID and TECHNOLOGY_ID.
        // If the query returns no rows, the rowset is left as it was.
        metricsIndicatorsQuery = new I3DbQuery ("GetMetricsAvailability", "in_alerts_settings.xml", parameters);
        while (metricsIndicatorsQuery.skipToNextRow())
        {
        	row = new JaxbAlertsMetricAvailability();                                       
            row.setGROUPID (metricsIndicatorsQuery.getCurrentRowColumnValue ("GROUP_ID"));
            row.setGROUPNAME (metricsIndicatorsQuery.getCurrentRowColumnValue ("GROUP_NAME"));
            // The *_SORT columns are copied alongside the display names, so the client can sort
            // separately from what it shows.
            row.setGROUPNAMESORT (metricsIndicatorsQuery.getCurrentRowColumnValue ("GROUP_NAME_SORT"));
            row.setINDICATORID (metricsIndicatorsQuery.getCurrentRowColumnValue ("INDICATOR_ID"));
            row.setINDICATORNAME (metricsIndicatorsQuery.getCurrentRowColumnValue ("INDICATOR_NAME"));
            row.setINDICATORNAMESORT (metricsIndicatorsQuery.getCurrentRowColumnValue ("INDICATOR_NAME_SORT"));
            // Only the exact value "Y" becomes "true". "N", a lower-case "y" or any other text
            // becomes "false".
            if (metricsIndicatorsQuery.getCurrentRowColumnValue ("IS_ENABLED").equals("Y"))
            {
            	row.setISENABLED ("true");
            }else{
            	row.setISENABLED ("false");
            }
            rows.add (row);
        }    	
    }

}
