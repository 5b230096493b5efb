/*
 * Answers a read request for the alerts historical time period. The permission check requires
 * administrative view rights for the requesting user, and the response is a single row holding the
 * period as the alerts registry currently holds it.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsGeneralSettingsHistoricalPeriod;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class handles the 'user' request to display the historical period of time
 * to store alert.
 * 
 */
public class GeneralSettingsGetHistoricalPeriodHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}

	/**
	 * Reads the period at call time, so the row reflects whatever the registry holds when the
	 * response is built; exactly one row, numbered 0, is appended.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbGetAlertsGeneralSettingsHistoricalPeriod alertsGeneralSettings = new JaxbGetAlertsGeneralSettingsHistoricalPeriod();
		alertsGeneralSettings.setHISTORICALTIMEPERIOD(AlertsRegistry.getGeneralSettings().getHistoricalTimePeriod());
		alertsGeneralSettings.setFilled("false");
		alertsGeneralSettings.setRownum("0");

		responseRowset.getRow().add(alertsGeneralSettings);
	}
}
