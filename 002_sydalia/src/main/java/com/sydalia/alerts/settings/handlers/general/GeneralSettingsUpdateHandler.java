/*
 * Applies an update of the general settings, historical time period and maximum rows to retrieve,
 * taken from attributes of the request element. absorb must run before distributeToProxies,
 * because absorb decides whether the change is forwarded to all proxies. When the registry reports
 * no difference, nothing is written and nothing is forwarded. Updates require administrative
 * execute rights, and the response is a single fixed message-key row.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.registry.AlertsGeneralSettingsRegistry;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateAlertsGeneralSettingsResponce;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;

/**
 * This class handles the 'user' request to update the general settings
 * of Alerts.
 * 
 */
public class GeneralSettingsUpdateHandler extends AlertsGUIRequestUpdateHandler {
	/**
	 * Set by absorb and read by distributeToProxies; it starts true, so distribution happens if
	 * distributeToProxies runs without a prior absorb.
	 */
	private boolean distributionToProxiesNeeded = true;
	
	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
	}

	public void absorb(JaxbRowset responseRowset) throws PssInternalException {
		
		// Reset on every call so that a "no change" result from an earlier request on the same
		// instance cannot suppress this one.
		distributionToProxiesNeeded = true;
		String historicalTimePeriod = getRequestElement().getAttributeValue("historical_time_period");
		String maxRowsToRetrieve    = getRequestElement().getAttributeValue("max_rows_to_retrieve");
		
		AlertsGeneralSettingsRegistry generalRegistry = AlertsRegistry.getGeneralSettings();
		if (!generalRegistry.isDifferentFrom(historicalTimePeriod, maxRowsToRetrieve)) {
			distributionToProxiesNeeded = false;
			return;
		}
		
		AlertsRegistry.getGeneralSettings().setHistoricalTimePeriod(historicalTimePeriod);
		AlertsRegistry.getGeneralSettings().setMaxRowsToRetrieve(maxRowsToRetrieve);
	}
	
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbUpdateAlertsGeneralSettingsResponce row = new JaxbUpdateAlertsGeneralSettingsResponce();
		row.setUPDATEGENERALSETTINGSRESPONSE("~146");
		row.setFilled("false");
		row.setRownum("0");
		responseRowset.getRow().add(row);
	}

	public void distributeToProxies() throws PssInternalException {
		if (distributionToProxiesNeeded) ProxyDistributor.distributeToAllProxies(prepareProxyRequestDocument(), true);
	}

	protected Document prepareProxyRequestDocument() {
		return prepareInitialProxyRequestDocument();
	}
}
