/*
 * Applies an update of the MOM integration settings from request attributes. absorb stores them in
 * the registry. When MOM is on and something changed, it also re-encrypts the password and
 * registers through MomIntegrationManager, mapping the returned status to a response error code.
 * absorb also sets the flag that distributeToProxies, which must run afterwards, reads. The
 * forwarded document adds registration details read back from the registry. Updates require
 * administrative execute rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.integrations.mom.MomIntegrationManager;
import com.sydalia.alerts.settings.integrations.mom.MomStatus;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.registry.AlertsMOMSettingsRegistry;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateAlertsMOMSettingsResponce;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class MOMSettingsUpdateHandler extends AlertsGUIRequestUpdateHandler {
	private static Logger logger = Utils.getLogger();
	/**
	 * Stays true when MOM is switched off, so that change is still forwarded.
	 */
	private boolean distributionToProxiesNeeded = true;

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
	}

	public void absorb(JaxbRowset responseRowset) throws PssInternalException {
		
		distributionToProxiesNeeded = true;
		String runMOM   = getRequestElement().getAttributeValue("run_mom");
		String domain   = getRequestElement().getAttributeValue("mom_domain");
		String username = getRequestElement().getAttributeValue("mom_user_name");
		String server   = getRequestElement().getAttributeValue("mom_server");
		String password = getRequestElement().getAttributeValue("mom_user_password");
		
		AlertsMOMSettingsRegistry momSettings = AlertsRegistry.getMOMSettings();
		String runMomCurrent =  momSettings.getRunMOM();
		
		// Distribution is skipped only in two cases: the run flag is unchanged and MOM stays off,
		// or MOM stays on and the registry reports server, domain, user name and password
		// unchanged. Example: current "true" and requested "false" keep the flag true.
		if (runMomCurrent.equals(runMOM)) {
			if (runMOM.equals("false"))
				distributionToProxiesNeeded = false; //no need to set MOM, no change
			else if (!momSettings.isDifferentFrom(server, domain, username, password))
				distributionToProxiesNeeded = false; //MOM is on and its details did not change
		}

		// Stored before the early return, so switching MOM off records only the run flag.
		momSettings.setRunMOM(runMOM);
		if (runMOM.equals("false") || !distributionToProxiesNeeded)
			return;
		
		momSettings.setServer(server);
		momSettings.setUsername(username);
		momSettings.setDomain(domain);
		
		// The request password passes through decrypt and then a fresh encrypt before being
		// stored. If encrypt throws, code 2152 is set and the exception is logged, yet the initial
		// value is stored and registration still runs.
		String clearText = new I3Encrypt().decrypt(password);
		String encryptedPassword = "";
		try { encryptedPassword  = new I3Encrypt().encrypt(clearText); }
		catch (InfraException ee) {
			setResponseErrorCode(responseRowset, 2152);
			logger.severe("1002956", ee);
		}
		momSettings.setPassword(encryptedPassword);			
		 
		MomIntegrationManager momManager = MomIntegrationManager.getInstance("PF");
		// The settings are already stored, whatever status this returns. Group 1 sets no error
		// code and group 100 sets 2151. In group 200, status 201 sets 2150 and 203 sets 2153. Any
		// other status, group 300 included, sets 2152.
		int momStatus = momManager.setRegistration(momSettings);
		switch (MomStatus.getStatusGroup(momStatus)) {
		case 1:		break;
		case 100:	setResponseErrorCode(responseRowset, 2151); break;
		case 200:	
			if (momStatus == 201)
				setResponseErrorCode(responseRowset, 2150);
			else if (momStatus == 203)
				setResponseErrorCode(responseRowset, 2153);
			else
				setResponseErrorCode(responseRowset, 2152);
			break;
		default:	setResponseErrorCode(responseRowset, 2152);
		}		
	}
	
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		JaxbUpdateAlertsMOMSettingsResponce row = new JaxbUpdateAlertsMOMSettingsResponce();
		row.setUPDATEMOMSETTINGSRESPONSE("~150");
		row.setFilled("false");
		row.setRownum("0");
		responseRowset.getRow().add(row);
	}

	public void distributeToProxies() throws PssInternalException {
		if (distributionToProxiesNeeded) ProxyDistributor.distributeToAllProxies(prepareProxyRequestDocument(), true);
	}

	/**
	 * Needs a request child under the root of the initial document. It overwrites
	 * mom_user_password with the stored value and appends forwardee-name, port, guid, status,
	 * rule-guid and registration-timeout from the registry.
	 */
	protected Document prepareProxyRequestDocument() {
		Document proxyRequestDocument = prepareInitialProxyRequestDocument();
		AlertsMOMSettingsRegistry momSettings = AlertsRegistry.getMOMSettings();
		Element request = proxyRequestDocument.getRootElement().getChild("request");
		request.setAttribute("mom_user_password", momSettings.getPassword());
		Attribute forwardeeName = new Attribute("forwardee-name", momSettings.getForwardeeName());
		Attribute port = new Attribute("port", momSettings.getPort());
		Attribute guid = new Attribute("guid", momSettings.getGuid());
		Attribute status = new Attribute("status", String.valueOf(momSettings.getStatus()));
		Attribute ruleGuid = new Attribute("rule-guid", momSettings.getRuleGuid());
		Attribute registrationTimeout = new Attribute("registration-timeout", String.valueOf(momSettings.getRegistrationTimeout()));
		List<Attribute> attributes = XmlUtility.getAttributeList(request.getAttributes());
		attributes.add(forwardeeName);
		attributes.add(port);
		attributes.add(guid);
		attributes.add(status);
		attributes.add(ruleGuid);
		attributes.add(registrationTimeout);
		return proxyRequestDocument;
	}
}
