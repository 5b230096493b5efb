/*
 * Answers a read request for the maximum number of rows to retrieve by listing a fixed set of
 * selectable values, one row each. The value currently stored in the registry is flagged as the
 * default. Access requires administrative view rights.
 */
package com.sydalia.alerts.settings.handlers.general;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.registry.AlertsRegistry;
import com.sydalia.infra.message.entities.JaxbGetAlertsGeneralSettingsMaxRows;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

/**
 * This class handles the 'user' request to display the selectable maximum
 * numbers of rows to retrieve, marking the current one as default.
 * 
 */
public class GeneralSettingsGetMaxRowsHandler extends AlertsGUIRequestGetHandler {

	public boolean userHasPermission() throws PssInternalException {
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
	}

	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException {
		List<JaxbRow> rows = responseRowset.getRow();
		
		String maxRows = AlertsRegistry.getGeneralSettings().getMaxRowsToRetrieve();
		// The selectable choices in display order, where each row number is the index here.
		// Example: a stored value of "60" makes row 2 the only default row, while a stored value
		// absent from this list leaves every row with default "false".
		String[] values = new String[] {"20", "40", "60", "70", "80", "100", "120", "140", "160", "180", "200"};
		for (int valuesCounter = 0; valuesCounter < values.length; valuesCounter++) {
			JaxbGetAlertsGeneralSettingsMaxRows row = new JaxbGetAlertsGeneralSettingsMaxRows();
			row.setMAXROWSTORETRIEVE(values[valuesCounter]);
			if (maxRows.equals(values[valuesCounter])) row.setDefault("true");
			else row.setDefault("false");
			row.setFilled("false");
			row.setRownum(String.valueOf(valuesCounter));
			rows.add(row);
		}		
	}
}
