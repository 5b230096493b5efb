/*
 * Returns one summary row for a metric's actions, with the MSGBOX, MAIL, PROGRAM, SNMP, MOM and
 * SCOM columns of GetMetricActionsSummary. userHasPermission chooses the check from technology_id:
 * technology view on "IN" for AM, and environment view for SMT. Otherwise it uses technology view
 * or instance view, depending on whether instance_id is "-99". buildResponse binds the environment
 * id instead of the instance id as INSTANCE_ID when the technology is SMT.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsSummary;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

/**
 * Get the summary of the metric actions.
 */
public class GetMetricActionsSummaryHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		
		// equals is called on technology_id, so the request must carry it; a null value throws
		// NullPointerException.
		if (technologyId.equals("AM")) {
			return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
					"IN");			  
 	    } else if (technologyId.equals("SMT")) {
		    return AlertsSettingsPermissionsVerifier.userHasAdministrativeEnvironmentViewPermission(getUserId(),
				    environmentId);
		  } 
		  else {
		       if (instanceId.equals("-99"))
		       {
		           // An instanceId of '-99' stands for the technology's default instance,
			       //  so the technology view permission is checked
			return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
					technologyId);
		       }
		       else
		       {
			      return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceViewPermission(getUserId(),
					instanceId);
		       }		    
			}
	}

	@Override
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		// A single row object is built and added once, regardless of how many rows the query
		// returns.
		JaxbGetMetricActionsSummary row = new JaxbGetMetricActionsSummary();
		List<JaxbRow> rows = responseRowset.getRow();
		
		String metricId = getRequestElement().getAttributeValue("indicator_id");
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		
		Hashtable<String, String> lParam = new Hashtable<String, String>();
		lParam.put("INDICATOR_ID", metricId);
		if (technologyId.equals("SMT")) {
		   lParam.put("INSTANCE_ID", environmentId);
		} else {
		   lParam.put("INSTANCE_ID", instanceId);
		}
		
		I3DbQuery query = new I3DbQuery("GetMetricActionsSummary", 
							"in_alerts_settings.xml", lParam);
		
		// Only the first row is copied; any further rows are ignored.
		query.skipToNextRow();
		// Values are copied as returned by getCurrentRowColumnValue, with no conversion.
		row.setMSGBOX(query.getCurrentRowColumnValue("MSGBOX"));
		row.setMAIL(query.getCurrentRowColumnValue("MAIL"));
		row.setPROGRAM(query.getCurrentRowColumnValue("PROGRAM"));
		row.setSNMP(query.getCurrentRowColumnValue("SNMP"));
		row.setMOM(query.getCurrentRowColumnValue("MOM"));
		row.setSCOM(query.getCurrentRowColumnValue("SCOM"));
		
		rows.add(row);
	}
}
