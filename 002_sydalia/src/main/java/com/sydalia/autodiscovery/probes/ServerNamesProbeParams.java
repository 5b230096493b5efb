package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.List;

/**
 * Lists IPs whose server names are to be resolved, sent one per line.
 */
public class ServerNamesProbeParams implements ProbeParams {

	// An IPs to server name look up command will be sent to the agent with a
	// specific ip.
	private List<String> m_ipsWithoutServerNames;

	public ServerNamesProbeParams(List<String> ipsWithoutServerNames) {
		// The list is kept, not copied; null makes isEmpty and toString throw.
		m_ipsWithoutServerNames = ipsWithoutServerNames;
	}

	public boolean isEmpty() {
		return m_ipsWithoutServerNames.size() == 0;
	}

	public String toString() {
		// Joined with newlines, the form in which the parser reads the reply back.
		return StringUtils.getConcatenatedString(m_ipsWithoutServerNames, "\n");
	}

}
