package com.sydalia.alerts.settings.handlers;

import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;

/**
 * A change of a metric's settings on an instance that the main passes on to the instance's proxy as
 * the GUI sent it; for technology AM (the proxies' own Alerts FocalPoints) it goes to every proxy.
 */
public class AlertsGUIRequestAsIsRouteToProxyHandler extends AlertsGUIRequestUpdateHandler
{
	public boolean userHasPermission() throws PssInternalException
	{
		// AM changes reach every proxy, so they need the execute permission on technology "IN"
		// rather than rights on one instance.
		if ("AM".equals(getRequestElement().getAttributeValue("technology_id")))
		{
			return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyExecutePermission(getUserId(), "IN");
		}
		return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceExecutePermission(getUserId(),
				getRequestElement().getAttributeValue("instance_id"));
	}

	/**
	 * The main keeps nothing of this change.
	 */
	public void absorb(JaxbRowset responseRowset) throws PssInternalException
	{
	}

	public void distributeToProxies() throws PssInternalException
	{
		// The request goes on as the GUI sent it; nothing is rewritten for the proxy.
		Document proxyRequest = prepareProxyRequestDocument();
		if ("AM".equals(getRequestElement().getAttributeValue("technology_id")))
		{
			ProxyDistributor.distributeToAllProxies(proxyRequest, true);
		}
		else
		{
			// instance_id must be numeric here; a missing or non-numeric one fails with
			// NumberFormatException.
			ProxyDistributor.distributeToProxyByInstanceId(Integer.parseInt(getRequestElement().getAttributeValue("instance_id")), proxyRequest);
		}
	}

	/**
	 * Subclasses can override this to change the request before it is distributed.
	 */
	protected Document prepareProxyRequestDocument() throws PssInternalException
	{
		return prepareInitialProxyRequestDocument();
	}

	/**
	 * The answer carries only the error code.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
	}
}
