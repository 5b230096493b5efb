/*
 * Lists the products for a metric's focals thresholds tab and marks each one that the metric's
 * exclude list names. buildResponse reads EXCLUDE_LIST from the first row of GetMetricExcludeList
 * and splits it with Utils.getExcludeItemsFromExcludeString using argument 0. It then runs
 * GetFocalsList with the same indicator and instance parameters. Unlike the agent and license
 * lists, each row carries only the product code and its getConstant text, and exclusion is matched
 * on the product code.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbGetMetricFocalsThresholdsTab;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Hashtable;
import java.util.List;

public class GetFocalsMetricThresholdsTabFocalsListHandler extends AlertsGUIRequestGetHandler {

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
		// Both queries below take this same table, so GetFocalsList also receives INDICATOR_ID and
		// INSTANCE_ID.
		lParam.put("INDICATOR_ID", metricId);
		lParam.put("INSTANCE_ID", instanceId);
		
		I3DbQuery FocalsExcludeListQuery = new I3DbQuery("GetMetricExcludeList", 
				"in_alerts_settings.xml", lParam);
		FocalsExcludeListQuery.skipToNextRow();
		String excludeList = FocalsExcludeListQuery.getCurrentRowColumnValue("EXCLUDE_LIST");
		List<String> excludeListValuesList = Utils.getExcludeItemsFromExcludeString(excludeList, 0);
		
		
		//Get the table data
		I3DbQuery focalsQuery = new I3DbQuery("GetFocalsList", "in_alerts_settings.xml", lParam);			
		while (focalsQuery.skipToNextRow()) {
			JaxbGetMetricFocalsThresholdsTab row = new JaxbGetMetricFocalsThresholdsTab();
			String productCode = focalsQuery.getCurrentRowColumnValue("PRODUCT_CODE");
			row.setPRODUCTCODE(productCode);
			row.setPRODUCTCODESTRING(uim.getConstant(productCode));
			
			// List.contains compares with equals, so a product code that differs only in case or
			// spacing is not treated as excluded.
			if (excludeListValuesList.contains(productCode)) {
				row.setINEXCLUDELIST("true");
			} else {
				row.setINEXCLUDELIST("false");
			}
			
			rows.add(row);
			
		}
	}
}
