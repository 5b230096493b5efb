package com.sydalia.alerts.settings.operators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Map;

import org.jdom.Element;

/**
 * An alerts settings change: applied to the main's settings (absorb), then sent to the proxies as
 * the request that getProxyRequest builds.
 */
public interface OperatorInterface
{
	void operate(Map<String, Object> parameters) throws PssInternalException;

	Object getParameterByName(String parameterName);

	/**
	 * Applies the change to the main's settings, before getProxyRequest builds the request for the
	 * proxies.
	 */
	void absorb() throws PssInternalException;

	Element getProxyRequest() throws PssInternalException;
}
