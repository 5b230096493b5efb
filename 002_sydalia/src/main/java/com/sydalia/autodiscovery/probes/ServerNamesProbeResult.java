package com.sydalia.autodiscovery.probes;

import java.util.HashMap;
import java.util.Map;

public class ServerNamesProbeResult implements ProbeResult {

	/**
	 * One name per IP; a later line for the same IP replaces the earlier name.
	 */
	private Map<String, String> m_ipNames;

	/**
	 * Creates an empty result
	 */
	public ServerNamesProbeResult() {
		super();
		m_ipNames = new HashMap<String, String>();
	}

	public Map<String, String> getIPServerNameServers() {
		// The live map is returned, not a copy.
		return m_ipNames;
	}

	public void addServer(String ip, String serverName) {
		m_ipNames.put(ip, serverName);
	}

	/**
	 * Represents the object as string
	 * 
	 * @return the object as string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer().append("\nServerNameProbeResult: ")
				.append(m_ipNames.toString());
		return sb.toString();
	}
}
