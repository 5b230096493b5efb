package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsSNMPSettingsVersion;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Obtains one record for each supported SNMP version, marking the
 * currently configured version as the default one.
 *
 */
public class SNMPSettingsGetVersionHandler extends AlertsGUIRequestGetHandler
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
		// Compared as text below; a stored version other than exactly "1" or "2" yields two rows
		// with default "false".
		String snmpVersion = AlertsRegistry.getSNMPSettings().getVersion();

		//	Building version_1 record
		JaxbGetAlertsSNMPSettingsVersion row = new JaxbGetAlertsSNMPSettingsVersion();
		// Version 1 is always added before version 2, so the list order does not depend on the
		// configured value.
		row.setSNMPVERSION("1");

		if (snmpVersion.equals("1"))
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

		//	Building version_2 record
		row = new JaxbGetAlertsSNMPSettingsVersion();
		row.setSNMPVERSION("2");

		if (snmpVersion.equals("2"))
		{
			row.setDefault("true");
		}
		else
		{
			row.setDefault("false");
		}

		row.setFilled("false");
		// Both rows use rownum "0", matching the trap version handler.
		row.setRownum("0");
		responseRowset.getRow().add(row);
	}


}
