package com.sydalia.infra.cli.drivers.settingsadmin;

import java.util.LinkedList;
import java.util.List;

/**
 * A definition that the settings import reads (a group, a location, an SLA): its name, the proxy
 * it belongs to (-1 for all) and its rules.
 */
public abstract class DialogEntity<R extends DialogEntityRule> {
	private String m_name;
	/**
	 * -1 means all proxies until a proxy is set.
	 */
	private int m_proxy = -1;
	private List<R> m_dialogEntityRules = new LinkedList<R>();

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public int getProxy() {
		return m_proxy;
	}

	public void setProxy(int proxy) {
		m_proxy = proxy;
	}

	public List<R> getDialogEntityRules() {
		// The live list is returned, so rules are added through it.
		return m_dialogEntityRules;
	}
}
