package com.sydalia.infra.license.core;

import com.sydalia.shared.util.license.LCServerData;

/**
 * The server an agent's license is for, as the required licenses list it: name, flavor, os,
 * number of cpus, model and proxy.
 */
public class Server {
	private String m_serverName;
	private String m_flavor;
	private String m_os;
	/**
	 * Cpus is kept as text, as the required licenses list it.
	 */
	private String m_cpus;
	private String m_model;
	private String m_proxyAlias;
	private int m_proxyId;

	public Server(String serverName, String flavor, String os, String cpus, String model, String proxyAlias, int proxyId) {
		m_serverName = serverName;
		m_flavor = flavor;
		m_os = os;
		m_cpus = cpus;
		m_model = model;
		m_proxyAlias = proxyAlias;
		m_proxyId = proxyId;
	}

	public String getServerName() {
		return m_serverName;
	}

	public String getCpus() {
		return m_cpus;
	}

	public String getProxyAlias() {
		return m_proxyAlias;
	}

	public int getProxyId() {
		return m_proxyId;
	}

	/**
	 * @return the server as the license check compares it
	 */
	public LCServerData toLCServerData() {
		// LCServerData takes os, model and cpus before flavor, unlike this constructor; the proxy
		// alias and id are not passed on.
		return new LCServerData(m_serverName, m_os, m_model, m_cpus, m_flavor, null, null);
	}
}
