package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsSNMPSettingsTrapVersion;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Obtains one record for each supported SNMP trap version, marking the
 * currently configured version as the default one.
 *
 */
public class SNMPSettingsGetTrapVersionHandler extends AlertsGUIRequestGetHandler
{
	/**
	 * Returns true if the user is allowed to view administrative settings.
	 */
	public boolean userHasPermission() throws PssInternalException
	{
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}


	/**
	 * @see com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler#buildResponse(com.sydalia.infra.message.entities.JaxbRowset)
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
		// The stored value is compared as text, so only exactly "1" or "2" marks a row as default;
		// any other value leaves both rows "false".
		String snmpTrapVersion = AlertsRegistry.getSNMPSettings().getTrapVersion();

		//	Building version_1 record
		JaxbGetAlertsSNMPSettingsTrapVersion row = new JaxbGetAlertsSNMPSettingsTrapVersion();
		// Row order in the response is fixed: version 1 first, then version 2.
		row.setSNMPTRAPVERSION("1");

		if (snmpTrapVersion.equals("1"))
		{
			row.setDefault("true");
		}
		else
		{
			row.setDefault("false");
		}

		row.setFilled("false");
		// Both rows carry rownum "0"; the rows are told apart by their version value, not by
		// rownum.
		row.setRownum("0");
		responseRowset.getRow().add(row);

		//	Building version_2 record
		row = new JaxbGetAlertsSNMPSettingsTrapVersion();
		row.setSNMPTRAPVERSION("2");

		if (snmpTrapVersion.equals("2"))
		{
			row.setDefault("true");
		}
		else
		{
			row.setDefault("false");
		}

		row.setFilled("false");
		row.setRownum("0");
		responseRowset.getRow().add(row);
	}


}
