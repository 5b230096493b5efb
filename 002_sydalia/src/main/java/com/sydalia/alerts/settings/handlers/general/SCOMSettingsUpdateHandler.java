/*
 * Applies an update of the SCOM run flag taken from the run_scom request attribute. absorb always
 * stores the requested flag but clears the distribution flag when it equals the current one.
 * distributeToProxies, which must run after absorb, therefore forwards the initial proxy document
 * to all proxies only on a real change. Updates require administrative execute rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.alerts.settings.registry.AlertsSCOMSettingsRegistry;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateAlertsSCOMSettingsResponce;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;

/**
 * This class handles the 'user' request to update the SCOM settings
 * of Alerts.
 * 
 */
public class SCOMSettingsUpdateHandler extends AlertsGUIRequestUpdateHandler {
	private boolean distributionToProxiesNeeded = true;
	
	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
	}

	public void absorb(JaxbRowset responseRowset) throws PssInternalException {
		
		distributionToProxiesNeeded = true;
		String runSCOM = getRequestElement().getAttributeValue("run_scom");
		
		AlertsSCOMSettingsRegistry scomSettings = AlertsRegistry.getSCOMSettings();
		String runScomCurrent =  scomSettings.getRunSCOM();
		
		// Example: current "true" and requested "true" leave nothing to forward, while current
		// "true" and requested "false" keep the flag true and forward. The comparison is an exact
		// string match.
		if (runScomCurrent.equals(runSCOM)) {
			distributionToProxiesNeeded = false; //no change
		}

		scomSettings.setRunSCOM(runSCOM);
		if (!distributionToProxiesNeeded) return;
	}
	
	/**
	 * The row carries only the filled and row-number fields; no message key is set here.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbUpdateAlertsSCOMSettingsResponce row = new JaxbUpdateAlertsSCOMSettingsResponce();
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
