/*
 * Applies an update of the mail settings, run flag, mail server and sender address, taken from
 * request attributes. absorb must run before distributeToProxies. When the registry reports no
 * difference, absorb writes nothing and clears the flag so nothing is forwarded. Otherwise it
 * writes all three values, and the initial proxy document is sent to all proxies. Updates require
 * administrative execute rights, and the reply is one fixed message-key row.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.registry.AlertsMailSettingsRegistry;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateAlertsMailSettingsResponce;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;

/**
 * This class handles the 'user' request to update the mail settings
 * of Alerts.
 * 
 */
public class MailSettingsUpdateHandler extends AlertsGUIRequestUpdateHandler {
	/**
	 * Set by absorb and read by distributeToProxies; reset to true at the start of each absorb so
	 * an earlier "no change" does not carry over.
	 */
	private boolean distributionToProxiesNeeded = true;
	
	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
	}

	public void absorb(JaxbRowset responseRowset) throws PssInternalException {
		
		distributionToProxiesNeeded = true;
		String runMail    = getRequestElement().getAttributeValue("run_mail");
		String mailServer = getRequestElement().getAttributeValue("mail_server");
		String emailFrom  = getRequestElement().getAttributeValue("email_from");
		
		AlertsMailSettingsRegistry mailRegistry = AlertsRegistry.getMailSettings();
		// All three values are written together, even when only one of them differs.
		if (!mailRegistry.isDifferentFrom(runMail, mailServer, emailFrom)) {
			distributionToProxiesNeeded = false;
			return;
		}

		AlertsRegistry.getMailSettings().setRunMail(runMail);
		AlertsRegistry.getMailSettings().setMailServer(mailServer);
		AlertsRegistry.getMailSettings().setEmailFrom(emailFrom);
	}
	
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbUpdateAlertsMailSettingsResponce row = new JaxbUpdateAlertsMailSettingsResponce();
		row.setUPDATEEMAILSETTINGSRESPONSE("~148");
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
