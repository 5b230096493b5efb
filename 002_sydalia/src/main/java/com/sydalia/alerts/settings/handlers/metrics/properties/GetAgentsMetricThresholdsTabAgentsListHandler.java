/*
 * Lists every row of the GetAgents query from in_alerts_settings.xml, and needs no request
 * attributes to do so. The permission check asks only for technology view permission on the fixed
 * id "IN", whatever the request holds. buildResponse passes an empty parameter table to the query.
 * For each result it builds one row with the product and installation codes, their uim.getConstant
 * lookups, and the instance and server names.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbGetMetricAgentsThresholdsTab;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Hashtable;
import java.util.List;

public class GetAgentsMetricThresholdsTabAgentsListHandler extends AlertsGUIRequestGetHandler {

	/**
	 * Because the field is static, every instance of this handler shares it; in this class it is
	 * used only to fill the *STRING fields through getConstant.
	 */
	private final static UiMessageConstants uim = new UiMessageConstants();

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyViewPermission(getUserId(),
				"IN");
	}

	@Override
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		List<JaxbRow> rows = responseRowset.getRow();				
		
		//Get the table data
		Hashtable<String, String> lParam = new Hashtable<String, String>();
		I3DbQuery agentsQuery = new I3DbQuery("GetAgents", "in_alerts_settings.xml", lParam);			
		// Rows are appended in the order the query returns them; an empty result leaves the rowset
		// with no added rows.
		while (agentsQuery.skipToNextRow()) {
			JaxbGetMetricAgentsThresholdsTab row = new JaxbGetMetricAgentsThresholdsTab();
			String productCode = agentsQuery.getCurrentRowColumnValue("PRODUCT_CODE");
			String installationCode = agentsQuery.getCurrentRowColumnValue("INSTALLATION_CODE");
			row.setPRODUCTCODE(productCode);
			row.setINSTALLATIONCODE(installationCode);						
			row.setPRODUCTCODESTRING(uim.getConstant(productCode));
			row.setINSTALLATIONCODESTRING(uim.getConstant(installationCode));
			
			row.setINSTANCENAME(agentsQuery.getCurrentRowColumnValue("INSTANCE_NAME"));
			row.setSERVERNAME(agentsQuery.getCurrentRowColumnValue("SERVER_NAME"));
			
			rows.add(row);
			
		}
	}
}
