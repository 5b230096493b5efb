package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;
import java.util.List;

/**
 * Get the metric actions details of the requested action type.
 */
public class GetMetricActionsDetailsHandler extends AlertsGUIRequestGetHandler {

	/**
	 * The permission branches follow the same scheme as the other metric handlers: "AM" checks
	 * "IN", "SMT" checks the environment, "-99" checks the technology, and anything else checks
	 * the instance.
	 */
	public boolean userHasPermission() throws PssInternalException {
		
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		         
		// A null technology_id throws NullPointerException here.
		if (technologyId.equals("AM")) {
			return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
					"IN");
		  } else if (technologyId.equals("SMT")) {
			  return AlertsSettingsPermissionsVerifier.userHasAdministrativeEnvironmentViewPermission(getUserId(),
					  environmentId);		    
		  } else {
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
		List<JaxbRow> rows = responseRowset.getRow();
		
		//Get the data from the REQ message
		String metricId = getRequestElement().getAttributeValue("indicator_id");
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String actionType = getRequestElement().getAttributeValue("action_type");
		// technology_id must be present, since equals is called on it below.
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		
		//Create the DB query
		Hashtable<String, String> lParam = new Hashtable<String, String>();
		lParam.put("INDICATOR_ID", metricId);
		// For "SMT" the environment id is bound as INSTANCE_ID, in line with the
		// environment-scoped permission.
		if (technologyId.equals("SMT")) {
		   lParam.put("INSTANCE_ID", environmentId);
		} else {
		   lParam.put("INSTANCE_ID", instanceId);
		}

		// ACTION_TYPE limits the rows to the requested action type.
		lParam.put("ACTION_TYPE", actionType);
		// Every matching row is returned, so several rows per action type are possible.
		I3DbQuery query = new I3DbQuery("GetMetricActionsDetailsByType", 
								"in_alerts_settings.xml", lParam);
		
		//Pass the query data
		while (query.skipToNextRow()) {
			JaxbGetMetricActionsDetails row = new JaxbGetMetricActionsDetails();
			
			row.setINSTANCEID(query.getCurrentRowColumnValue("INSTANCE_ID"));
			row.setACTIONTYPE(query.getCurrentRowColumnValue("ACTION_TYPE"));
			row.setALERTSTATUS(query.getCurrentRowColumnValue("ALERT_STATUS"));
			row.setLASTING(query.getCurrentRowColumnValue("LASTING_PERIOD"));
			row.setPARAMETERS(query.getCurrentRowColumnValue("PARAMETERS"));
			
			// A null TEXT passed to EnhancedString is not guarded here.
			String text = query.getCurrentRowColumnValue("TEXT");
			//The EnhancedString is used here because the Message Template text can contain the &#146; characters.
			EnhancedString enTxt = new EnhancedString(text);
			// Each "&#146;" entity in the template becomes a plain apostrophe, for example
			// "don&#146;t" becomes "don't"; no other entities are converted.
			text = enTxt.replaceAll("&#146;", "'");
			row.setTEXT(text);
			
			rows.add(row);
			
		}
	}
}
