/*
 * Lists licenses for a metric's thresholds tab and marks the ones named in the metric's exclude
 * list. buildResponse reads EXCLUDE_LIST from the first row of GetMetricExcludeList and splits it
 * with Utils.getExcludeItemsFromExcludeString using argument 0. It then runs GetLicenses with the
 * same parameters. Unlike the agent installation-type list, a license is identified by product and
 * installation code together, so the lookup key combines both.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbGetMetricLicensesThresholdTab;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Hashtable;
import java.util.List;

public class GetLicensesMetricThresholdsTabLicensesListHandler extends AlertsGUIRequestGetHandler {

	private final static UiMessageConstants uim = new UiMessageConstants();

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
				"IN");
	}

	@Override
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		List<JaxbRow> rows = responseRowset.getRow();
		
		//Get the data from the REQ object
		String metricId = getRequestElement().getAttributeValue("indicator_id");
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		
		Hashtable<String, String> lParam = new Hashtable<String, String>();
		lParam.put("INDICATOR_ID", metricId);
		// If either attribute is null, Hashtable.put throws NullPointerException before any query
		// runs.
		lParam.put("INSTANCE_ID", instanceId);
		
		//Get the current exclude list
		I3DbQuery FocalsExcludeListQuery = new I3DbQuery("GetMetricExcludeList", 
							"in_alerts_settings.xml", lParam);
		FocalsExcludeListQuery.skipToNextRow();
		String excludeList = FocalsExcludeListQuery.getCurrentRowColumnValue("EXCLUDE_LIST");
		List<String> excludeListValuesList = Utils.getExcludeItemsFromExcludeString(excludeList, 0);
		
		
		//Get the table data
		I3DbQuery agentsQuery = new I3DbQuery("GetLicenses", "in_alerts_settings.xml", lParam);			
		while (agentsQuery.skipToNextRow()) {
			JaxbGetMetricLicensesThresholdTab row = new JaxbGetMetricLicensesThresholdTab();
			String productCode = agentsQuery.getCurrentRowColumnValue("PRODUCT_CODE");
			String installationCode = agentsQuery.getCurrentRowColumnValue("INSTALLATION_CODE");
			// The key joins both codes with "||", so product "A" and installation "B" give "A||B";
			// a null code is appended as the text "null".
			String lookupKey = new StringBuffer().
					append(productCode).
					append("||").
					append(installationCode).toString();
			
			row.setPRODUCTCODE(productCode);
			row.setINSTALLATIONCODE(installationCode);						
			row.setPRODUCTCODESTRING(uim.getConstant(productCode));
			row.setINSTALLATIONCODESTRING(uim.getConstant(installationCode));
			
			// An exclude item that names only the product or only the installation code will not
			// match, because the whole key is compared with equals.
			if (excludeListValuesList.contains(lookupKey)) {
				row.setINEXCLUDELIST("true");
			} else {
				row.setINEXCLUDELIST("false");
			}
			
			rows.add(row);
			
		}
	}
}
