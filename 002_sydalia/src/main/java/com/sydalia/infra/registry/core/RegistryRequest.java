/*
 * Base for one registry sub-request. The caller sets the proxy id and version, then calls execute
 * and passes its result to prepareResponse, which adds it under a shared response element.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;

import org.jdom.Element;

public abstract class RegistryRequest {

	protected String m_requestId;
	protected String m_path;
	private int m_proxyId;
	private String m_version;
	public static final Logger m_logger = RegistryLogger.getLogger();

	public abstract Element execute() throws PssInternalException;

	public abstract String getErrorLogResource() throws PssInternalException;

	public abstract void prepareResponse(Element resultElement, 
			Element responseElement) throws PssInternalException;


	public String getPath() {
		return m_path;
	}

	public void setPath(String _path) {
		m_path = _path;
	}

	/**
	 * A null id stores 0, which fixPath treats as no proxy; a non-numeric string throws
	 * NumberFormatException.
	 */
	public void setProxyId(String proxyId) throws PssInternalException {
		m_proxyId = 0;
		if(proxyId != null)
			m_proxyId = Integer.parseInt(proxyId);
	}

	public void setVersion(String version) throws PssInternalException {
		m_version = version;
	}

	/**
	 * Rewrites m_path in place for a nonzero proxy, so it must run after setProxyId.
	 */
	protected void fixPath() throws PssInternalException {
		if (getProxyId() != 0) {
			m_logger.finer("path before change: " + m_path);
			setPath(Utils.changeToSpecificPath(m_path, getProxyId()));
			m_logger.finer("path after change: " + m_path);
		}
	}
	
	public int getProxyId() {
		return m_proxyId;
	}
	
	public String getVersion() {
		return m_version;
	}

}
