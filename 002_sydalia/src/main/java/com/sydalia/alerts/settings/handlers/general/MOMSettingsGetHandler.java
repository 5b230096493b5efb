/*
 * Answers a read request for the MOM integration settings, copying the run flag, domain, user name
 * and server from the registry into one response row. The numeric status is first written as a
 * number and then, in most cases, replaced by a message key chosen through
 * MomStatus.getStatusGroup. Access requires administrative view rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.integrations.mom.MomStatus;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsMOMSettings;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

public class MOMSettingsGetHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}

	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbGetAlertsMOMSettings alertsMOMSettings = new JaxbGetAlertsMOMSettings();
		alertsMOMSettings.setRUNMOM(AlertsRegistry.getMOMSettings().getRunMOM());
		alertsMOMSettings.setMOMDOMAIN(AlertsRegistry.getMOMSettings().getDomain());
		alertsMOMSettings.setMOMSTATUS(String.valueOf(AlertsRegistry.getMOMSettings().getStatus()));
		alertsMOMSettings.setMOMUSERNAME(AlertsRegistry.getMOMSettings().getUsername());
		// The stored password is never copied into the response.
		alertsMOMSettings.setMOMUSERPASSWORD("");
		alertsMOMSettings.setMOMSERVER(AlertsRegistry.getMOMSettings().getServer());
		
		// status is replaced by a message key according to its status group
		if (AlertsRegistry.getMOMSettings().getRunMOM().equals("false") || AlertsRegistry.getMOMSettings().getStatus() == 0) {
			alertsMOMSettings.setMOMSTATUS("~253");
		}
		else {
			// A group outside 1, 100, 200 and 300 matches no case, so the field keeps the plain
			// numeric status set above. When MOM is off or the status is 0, the ~253 key is used
			// regardless of group.
			switch (MomStatus.getStatusGroup(AlertsRegistry.getMOMSettings().getStatus())) {
			case 1:		alertsMOMSettings.setMOMSTATUS("~250"); break;
			case 100:	alertsMOMSettings.setMOMSTATUS("~251"); break; 
			case 200:	alertsMOMSettings.setMOMSTATUS("~254"); break;
			case 300:	alertsMOMSettings.setMOMSTATUS("~252"); break; 
			}
		}		
		
		alertsMOMSettings.setFilled("false");
		alertsMOMSettings.setRownum("0");		
		responseRowset.getRow().add(alertsMOMSettings);
	}
}
