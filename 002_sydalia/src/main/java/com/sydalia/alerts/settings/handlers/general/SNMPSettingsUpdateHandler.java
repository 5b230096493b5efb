package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.alerts.settings.registry.AlertsSNMPSettingsRegistry;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateAlertsSNMPSettingsResponce;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;

/**
 * A handler that saves the new SNMP settings and distributes them to all available proxies.
 * It does it only if the new values are different from those that already exist in the system.
 *
 */
public class SNMPSettingsUpdateHandler extends AlertsGUIRequestUpdateHandler
{
	/**
	 * Reset at the start of every absorb, so a previous request's result never decides this one's
	 * distribution.
	 */
	private boolean distributionToProxiesNeeded = true;

	/**
	 * Returns true if the user is allowed to execute administrative operations.
	 */
	public boolean userHasPermission() throws PssInternalException
	{
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
	}

	/**
	 * Saves the new SNMP settings.
	 */
	public void absorb(JaxbRowset responseRowset) throws PssInternalException
	{
		// Assume a change until the comparison below proves the values identical.
		distributionToProxiesNeeded = true;

		String newRunSNMP = this.getRequestElement().getAttributeValue("run_snmp");
		String newPort = this.getRequestElement().getAttributeValue("snmp_port");
		String newVersion = this.getRequestElement().getAttributeValue("snmp_version");
		String newTrapPort = this.getRequestElement().getAttributeValue("snmp_trap_port");
		String newTrapVersion = this.getRequestElement().getAttributeValue("snmp_trap_version");
		String newTrapHost = this.getRequestElement().getAttributeValue("snmp_trap_host");

		AlertsSNMPSettingsRegistry snmpSettings = AlertsRegistry.getSNMPSettings();

		// All six values are written only when at least one differs; an identical request writes
		// nothing and later skips proxy distribution.
		if (snmpSettings.isDifferentFrom(newRunSNMP, newPort, newVersion, newTrapPort, newTrapVersion, newTrapHost))
		{
			snmpSettings.setRunSNMP(newRunSNMP);
			snmpSettings.setPort(newPort);
			snmpSettings.setVersion(newVersion);
			snmpSettings.setTrapPort(newTrapPort);
			snmpSettings.setTrapVersion(newTrapVersion);
			snmpSettings.setTrapHost(newTrapHost);
		}
		else
		{
			// Read by distributeToProxies, which must therefore run after absorb on the same
			// handler instance.
			distributionToProxiesNeeded = false;
		}

	}


	/**
	 * @see com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler#buildResponse(com.sydalia.infra.message.entities.JaxbRowset)
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
		JaxbUpdateAlertsSNMPSettingsResponce Row = new JaxbUpdateAlertsSNMPSettingsResponce();
		// The response carries a fixed code rather than the saved values.
		Row.setUPDATESNMPSETTINGSRESPONSE("~150");
		Row.setFilled("false");
		Row.setRownum("0");
		responseRowset.getRow().add(Row);
	}


	/**
	 * Distributes the new SNMP settings to all available proxies.
	 */
	public void distributeToProxies() throws PssInternalException
	{
		if (distributionToProxiesNeeded)
		{
			// Sends the initial request document unchanged to every proxy.
			ProxyDistributor.distributeToAllProxies(prepareProxyRequestDocument(), true);
		}
	}

	protected Document prepareProxyRequestDocument()
	{
		return prepareInitialProxyRequestDocument();
	}


}
