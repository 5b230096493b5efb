/*
 * Returns a single row holding the server and instance exclude lists stored for one metric and
 * instance. buildResponse looks up the EXCLUDE_LIST text with GetMetricExcludeList and splits it
 * with Utils.getExcludeListsFromExcludeString. It copies entries 1 and 2 into the row; entry 0 is
 * not used here. Access needs technology view permission on "IN" only.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbGetMetricAgentsServerInstanceExcludeListTab;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

public class GetAgentsMetricThresholdsTabServerInstanceExcludeHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
				"IN");
	}

	@Override
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		
		// Exactly one row is added per request, whatever the query returns.
		JaxbGetMetricAgentsServerInstanceExcludeListTab row = new JaxbGetMetricAgentsServerInstanceExcludeListTab();
		
		List<JaxbRow> rows = responseRowset.getRow();
		
		String metricId = getRequestElement().getAttributeValue("indicator_id");
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		
		Hashtable<String, String> lParam = new Hashtable<String, String>();
		lParam.put("INDICATOR_ID", metricId);
		lParam.put("INSTANCE_ID", instanceId);
		
		I3DbQuery FocalsExcludeListQuery = new I3DbQuery("GetMetricExcludeList", 
								"in_alerts_settings.xml", lParam);
		
		// Only the first row of the query is read.
		FocalsExcludeListQuery.skipToNextRow();
		String excludeList = FocalsExcludeListQuery.getCurrentRowColumnValue("EXCLUDE_LIST");
		
		// The returned list must have at least three entries, because List.get(2) throws
		// IndexOutOfBoundsException otherwise.
		List<String> excludeLists = Utils.getExcludeListsFromExcludeString(excludeList);
		
		//Fill the row with the server and instance exclude lists
		row.setSERVEREXCLUDELIST(excludeLists.get(1));
		row.setINSTANCEEXCLUDELIST(excludeLists.get(2));
		
		rows.add(row);
			
	}
}
