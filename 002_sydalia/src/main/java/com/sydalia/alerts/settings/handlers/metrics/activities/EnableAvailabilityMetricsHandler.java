/*
 * Runs the availability-metrics enable action for the requesting user, with no input other than
 * the user's id. Permission is the technology-level execute right for "IN". absorb hands the user
 * id to an EnableAvailabilityMetricsOperator. buildResponse adds one fixed acknowledgement row,
 * and the proxy hooks are empty.
 */
package com.sydalia.alerts.settings.handlers.metrics.activities;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.operators.EnableAvailabilityMetricsOperator;
import com.sydalia.alerts.settings.operators.OperatorInterface;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbEnableAvailabilityMetricsResponce;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

public class EnableAvailabilityMetricsHandler extends AlertsGUIRequestUpdateHandler
{

	private OperatorInterface availabilityMetricsOperator;

	@Override
	public boolean userHasPermission ()throws PssInternalException
	{
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyExecutePermission (getUserId (), "IN");
	}

	@Override
	public void absorb (JaxbRowset responseRowset)throws PssInternalException
	{
		Map<String, Object> parameters = new HashMap<String, Object> ();
		// Only "userId" is put in the parameter map, as an Integer. Request attributes such as
		// instance or technology are not consulted.
		parameters.put ("userId", Integer.valueOf (getUserId ()));
		// A new operator is built for each call and kept in the field, replacing any earlier one.
		this.availabilityMetricsOperator = new EnableAvailabilityMetricsOperator ();
		this.availabilityMetricsOperator.operate (parameters);
	}

	@Override
	public void buildResponse (JaxbRowset responseRowset)throws PssInternalException
	{
		// The reply is a single placeholder row with a fixed code string, filled "false" and row
		// number "0", not query data.
		JaxbEnableAvailabilityMetricsResponce row = new JaxbEnableAvailabilityMetricsResponce ();
		row.setENABLEAVAILABILITYMETRICSRESPONSE("~312");
		row.setFilled("false");
		row.setRownum ("0");
		responseRowset.getRow().add(row);
	}

	/**
	 * No proxy distribution happens, and no proxy request document is prepared.
	 */
	@Override
	public void distributeToProxies()throws PssInternalException{return;}
	
	@Override
	protected Document prepareProxyRequestDocument (){return null;}

}
