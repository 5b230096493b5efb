package com.sydalia.autodiscovery.shared;

import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.probes.NetstatProbeParams;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;

public class Netstat {
	
	// True if a listening socket on the given port is bound to a specific local address (not the wildcard)
	public static boolean isLocalBindPort(DbServer server, int port) throws PssInternalException
    {
		// Each call runs a new netstat probe on the server; nothing is cached between calls.
		for(ADSocket localSocket: Netstat.netstat(server, "LISTEN"))
		{
			if((localSocket.getPort() == port) && !new EnhancedString(localSocket.getIp()).isEmptyOrNull() && !localSocket.getIp().equalsIgnoreCase("null") && !localSocket.getIp().equals("0.0.0.0"))
				return true;
		}
		
		return false;
	}
	
	// Local sockets of the server whose connection state matches the given state
	private static Collection<ADSocket> netstat(DbServer server, String state) throws PssInternalException
	{
	    ProbesManager adManager = new ProbesManager(server.getId(), server.getName());
	    
	    // An empty filter string with one added state filter, so only sockets in that state come
	    // back.
	    NetworkConnectionFilter st = new NetworkConnectionFilter("");
	    st.addConnectionStateFilter(state);
	    
	    NetstatProbeParams params = new NetstatProbeParams(st);
	    ConnectionProbeResult result = adManager.getNetworkConnectionsProbeResult(params);
		
		return result.getLocalSockets().values();
	}
}
