/*
 * Returns the default mail rows, with their ORDER_F values, for an instance, or for an environment
 * when the technology is SMT. userHasPermission picks one of four checks from the request's
 * technology_id and instance_id. buildResponse applies the same SMT rule when it chooses which id
 * to bind as INSTANCE_ID. Each row of GetInstanceDefaultMail becomes one response row, in query
 * order.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbGetInstanceDefaultMail;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

/**
 * Returns the default mail.
 */
public class GetInstanceDefaultMailHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		          
		// technology_id must be present, because equals is called on it and a null value throws
		// NullPointerException. For "AM" the check is technology view on "IN", not on "AM" itself.
		if (technologyId.equals("AM")) {
			return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
				"IN");
		  } else if (technologyId.equals("SMT")) {
			  return AlertsSettingsPermissionsVerifier.userHasAdministrativeEnvironmentViewPermission(getUserId(),
				              environmentId);		    
		  } else {
		       // The comparison is on the text "-99"; any other value goes to the per-instance
		       // check.
		       if (instanceId.equals("-99"))
		       {
		           // An instanceId of '-99' stands for all instances of the technology,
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
		
		// Get the instance ID from the REQ
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		          
		// Create DB query to get the default mail for this instance
		Hashtable <String, String> lParams = new Hashtable<String, String>();
		
		// For SMT the environment id is bound under the INSTANCE_ID parameter name, so the query
		// receives the same parameter name in both cases.
		if (technologyId.equals("SMT")) {
		    lParams.put("INSTANCE_ID", environmentId);
		} else {			
		    lParams.put("INSTANCE_ID", instanceId);
		}
		I3DbQuery query = new I3DbQuery("GetInstanceDefaultMail", 
								"in_alerts_settings.xml", lParams);
		
		 // Deliver the DB table
		 while (query.skipToNextRow()) {
			JaxbGetInstanceDefaultMail row = new JaxbGetInstanceDefaultMail();
			
			row.setDEFAULTMAIL(query.getCurrentRowColumnValue("DEFAULT_MAIL"));
			row.setORDERF(query.getCurrentRowColumnValue("ORDER_F"));

			rows.add(row);
		}
	}
}
