/*
 * Answers a read request for the mail settings, returning one row with the run flag, mail server
 * and sender address as the registry currently holds them. Access requires administrative view
 * rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsMailSettings;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class handles the 'user' request to display the mail settings.
 * 
 */
public class MailSettingsGetHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}

	/**
	 * Each value is read from the registry at call time; the single row is numbered 0 and appended
	 * to the rowset passed in.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbGetAlertsMailSettings alertsMailSettings = new JaxbGetAlertsMailSettings();
		alertsMailSettings.setRUNMAIL(AlertsRegistry.getMailSettings().getRunMail());
		alertsMailSettings.setMAILSERVER(AlertsRegistry.getMailSettings().getMailServer());
		alertsMailSettings.setEMAILFROM(AlertsRegistry.getMailSettings().getEmailFrom());
		alertsMailSettings.setFilled("false");
		alertsMailSettings.setRownum("0");
		responseRowset.getRow().add(alertsMailSettings);
	}
}
