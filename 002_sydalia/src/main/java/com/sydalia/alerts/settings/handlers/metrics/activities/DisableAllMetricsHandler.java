/*
 * Runs a metrics-disable action for the requesting user without reading anything from the request
 * body. Permission is the technology-level execute right for "IN". absorb passes only the user id
 * to a DisableMetricsOperator. buildResponse adds one fixed acknowledgement row, and both proxy
 * hooks do nothing.
 */
package com.sydalia.alerts.settings.handlers.metrics.activities;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.operators.DisableMetricsOperator;
import com.sydalia.alerts.settings.operators.OperatorInterface;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbDisableAllMetricsResponce;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

public class DisableAllMetricsHandler extends AlertsGUIRequestUpdateHandler
{

	private OperatorInterface disableAllMetricsOperator;

	@Override
	public boolean userHasPermission ()throws PssInternalException
	{
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyExecutePermission (getUserId (), "IN");
	}

	@Override
	public void absorb (JaxbRowset responseRowset)throws PssInternalException
	{
		// The operator's only input is the user id, boxed as an Integer under "userId", so no
		// request attribute affects what it acts on.
		Map<String, Object> parameters = new HashMap<String, Object> ();
		parameters.put ("userId", Integer.valueOf (getUserId ()));
		// A fresh operator is created on every call and stored in the field, which is overwritten
		// rather than reused.
		this.disableAllMetricsOperator = new DisableMetricsOperator ();
		this.disableAllMetricsOperator.operate (parameters);
	}

	@Override
	public void buildResponse (JaxbRowset responseRowset)throws PssInternalException
	{
		// The reply carries no data: one row holding the fixed code string, with filled set to
		// "false" and row number "0".
		JaxbDisableAllMetricsResponce row = new JaxbDisableAllMetricsResponce ();
		row.setDISABLEALLMETRICSRESPONSE("~313");
		row.setFilled("false");
		row.setRownum ("0");
		responseRowset.getRow().add(row);
	}

	/**
	 * Nothing is forwarded to proxies, which is consistent with prepareProxyRequestDocument
	 * returning null.
	 */
	@Override
	public void distributeToProxies()throws PssInternalException{return;}
	
	@Override
	protected Document prepareProxyRequestDocument (){return null;}

}
