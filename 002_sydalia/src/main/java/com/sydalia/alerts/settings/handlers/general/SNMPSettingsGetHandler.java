/*
 * Answers a read request for the SNMP settings, returning one row with the run flag, port, trap
 * port and trap host as the registry currently holds them. Access requires administrative view
 * rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsSNMPSettings;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class handles the 'user' request to display SNMP settings.
 * 
*/
public class SNMPSettingsGetHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}

	/**
	 * Each getter reads the registry at call time, so the row reflects the settings as they stand
	 * when the response is built; the single row is numbered 0.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbGetAlertsSNMPSettings alertsSNMPSettings = new JaxbGetAlertsSNMPSettings();
		alertsSNMPSettings.setRUNSNMP(AlertsRegistry.getSNMPSettings().getRunSNMP());
		alertsSNMPSettings.setSNMPPORT(AlertsRegistry.getSNMPSettings().getPort());
		alertsSNMPSettings.setSNMPTRAPPORT(AlertsRegistry.getSNMPSettings().getTrapPort());
		alertsSNMPSettings.setSNMPTRAPHOST(AlertsRegistry.getSNMPSettings().getTrapHost());
		alertsSNMPSettings.setFilled("false");
		alertsSNMPSettings.setRownum("0");
		responseRowset.getRow().add(alertsSNMPSettings);
	}
}
