/*
 * Answers a read request for the SCOM settings with a single row, numbered 0, that carries only
 * the run flag the registry currently holds. Access requires administrative view rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsSCOMSettings;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class handles the 'user' request to display the SCOM settings.
 * 
*/
public class SCOMSettingsGetHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}

	/**
	 * Reads the registry at call time and appends exactly one row to the rowset supplied by the
	 * caller.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbGetAlertsSCOMSettings alertsSCOMSettings = new JaxbGetAlertsSCOMSettings();
		alertsSCOMSettings.setRUNSCOM(AlertsRegistry.getSCOMSettings().getRunSCOM());
		alertsSCOMSettings.setFilled("false");
		alertsSCOMSettings.setRownum("0");
		responseRowset.getRow().add(alertsSCOMSettings);
	}
}
