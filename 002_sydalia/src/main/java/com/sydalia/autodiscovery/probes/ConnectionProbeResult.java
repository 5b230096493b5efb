/*
 * Collects the output of a connection probe: a list of network connections plus two maps of local
 * and remote sockets, each keyed by the socket's hashCode. Callers register sockets through
 * addLocalSocket and addRemoteSocket. When a socket with the same hash is already stored, those
 * methods hand back the stored one, so repeated sightings share one object. getIPs merges the
 * addresses from both maps, while the getters expose the live collections.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.NetworkConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionProbeResult implements ProbeResult {

	private static final String LOCAL_HOST_IP = "127.0.0.1";

	List<NetworkConnection> m_networkConnections = new ArrayList<NetworkConnection>();
	/**
	 * Keyed by ADSocket.hashCode(), so two sockets with equal hashes count as one entry.
	 */
	Map<Integer,ADSocket> m_localSockets = new HashMap<Integer,ADSocket>();
	Map<Integer,ADSocket> m_remoteSockets = new HashMap<Integer,ADSocket>();

	public void addNetworkConnection(NetworkConnection networkConnection) {
		m_networkConnections.add(networkConnection);
	}
	
	// Distinct non-loopback IPs of all local and remote sockets
	public List<String> getIPs() {
		Set<String> ipsSet = new HashSet<String>();
		addIPsFromAllSockets(ipsSet);
		Collection<String> ipsCollection = Collections.unmodifiableCollection(ipsSet);
		// The set is copied into a new ArrayList, so the caller gets a modifiable list whose order
		// follows HashSet iteration and is not fixed.
		List<String> ipsList = new ArrayList<String>(ipsCollection);
		return ipsList;
	}

	private void addIPsFromAllSockets(Set<String> ips) {
		for (ADSocket socket : m_localSockets.values()) {
			addIP(ips, socket.getIp());
		}
		for (ADSocket socket : m_remoteSockets.values()) {
			addIP(ips, socket.getIp());
		}
	}

	private void addIP(Set<String> ips, String ip) {
		if (ip != null && !ip.equals(LOCAL_HOST_IP)) {
			ips.add(ip);
		}
	}
	
	public List<NetworkConnection> getConnections() {
		return m_networkConnections;
	}
	
	public Map<Integer,ADSocket> getLocalSockets() {
		return m_localSockets;
	}
	
	public Map<Integer,ADSocket> getRemoteSockets() {
		return m_remoteSockets;
	}

	public String toString() {
	    return new StringBuffer()
	    .append("\nConnectionProbeResult:\n")
	    .append("Network connections\n")
		.append(m_networkConnections.toString())
		.append("\n\n")
		.append("ListeningSockets\n")
		.append(m_localSockets.toString())
		.toString();
	}

	public ADSocket addRemoteSocket(ADSocket socket) {
		// When the hash is already present, the stored socket is returned rather than the
		// argument; the argument is then dropped, and only the returned instance lives in the map.
		ADSocket rc = m_remoteSockets.get(Integer.valueOf(socket.hashCode()));
		if (rc == null) {
			rc = socket;
			m_remoteSockets.put(Integer.valueOf(socket.hashCode()), socket);
		}
		return rc;
	}

	public ADSocket addLocalSocket(ADSocket socket) {
		ADSocket rc = m_localSockets.get(Integer.valueOf(socket.hashCode()));
		if (rc == null) {
			rc = socket;
			m_localSockets.put(Integer.valueOf(socket.hashCode()), socket);
		}
		return rc;
	}

}
