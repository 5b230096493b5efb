/*
 * Builds the installation-type list for a metric's thresholds tab and marks which types are
 * excluded for the requested metric and instance. buildResponse first reads the EXCLUDE_LIST text
 * of GetMetricExcludeList and splits it with Utils.getExcludeItemsFromExcludeString using argument
 * 0. It then walks GetAgentsInstallationTypes and flags each row whose installation code appears
 * in that list. Both queries share one parameter table built from the indicator_id and instance_id
 * request attributes.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbGetMetricAgentsTypesTab;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Hashtable;
import java.util.List;

public class GetAgentsMetricThresholdsTabInstallationTypeListHandler extends AlertsGUIRequestGetHandler {

	private final static UiMessageConstants uim = new UiMessageConstants();

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
				"IN");
	}

	@Override
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		List<JaxbRow> rows = responseRowset.getRow();
		
		String metricId = getRequestElement().getAttributeValue("indicator_id");
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		
		Hashtable<String, String> lParam = new Hashtable<String, String>();
		// Hashtable rejects null values, so if either attribute comes back null this put throws
		// NullPointerException before any query runs.
		lParam.put("INDICATOR_ID", metricId);
		lParam.put("INSTANCE_ID", instanceId);
		
		I3DbQuery FocalsExcludeListQuery = new I3DbQuery(
				"GetMetricExcludeList", 
				"in_alerts_settings.xml", lParam);
		// Only the first row's EXCLUDE_LIST is read; any later rows of this query are ignored.
		FocalsExcludeListQuery.skipToNextRow();
		String excludeList = FocalsExcludeListQuery.getCurrentRowColumnValue("EXCLUDE_LIST");
		List<String> excludeListValuesList = Utils.getExcludeItemsFromExcludeString(excludeList, 0);
		
		//Get the table data
		I3DbQuery agentsQuery = new I3DbQuery("GetAgentsInstallationTypes", "in_alerts_settings.xml", lParam);			
		while (agentsQuery.skipToNextRow()) {
			JaxbGetMetricAgentsTypesTab row = new JaxbGetMetricAgentsTypesTab();
			String productCode = agentsQuery.getCurrentRowColumnValue("PRODUCT_CODE");
			String installationCode = agentsQuery.getCurrentRowColumnValue("INSTALLATION_CODE");
			row.setPRODUCTCODE(productCode);
			row.setINSTALLATIONCODE(installationCode);						
			row.setPRODUCTCODESTRING(uim.getConstant(productCode));
			row.setINSTALLATIONCODESTRING(uim.getConstant(installationCode));
			
			// Matching uses List.contains, so it is exact string equality on the installation code
			// alone, not on the product code; the flag is sent as the text "true" or "false".
			if (excludeListValuesList.contains(installationCode)) {
				row.setINEXCLUDELIST("true");
			} else {
				row.setINEXCLUDELIST("false");
			}
			
			rows.add(row);
			
		}
	}
}
