/*
 * Feeds two comma-separated probe lines to the netstat parser and checks that the two resulting
 * connections come back in input order, each with the direction named in its sixth field.
 */
package com.sydalia.autodiscovery.probes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.NetworkConnection;

import java.util.List;

import org.junit.jupiter.api.Test;

class NetstatProbeParserTest {

	/** Each connection keeps the direction that its probe line gives. */
	@Test
	void connectionsKeepTheirDirection() throws Exception {
		ConnectionProbeResult result = (ConnectionProbeResult) new NetstatProbeParser().parseProbeOutput(
				new NetstatProbeParams("server-name host1"),
				"TCP,203.0.113.10,60987,203.0.113.20,8080,OUTGOING,ESTABLISHED\n"
				+ "TCP,203.0.113.10,1521,203.0.113.30,40123,INCOMING,ESTABLISHED\n");
		List<NetworkConnection> connections = result.getConnections();
		// The direction checks below index the list, so the parser must keep the lines' order as
		// well as their count.
		assertEquals(2, connections.size());
		assertEquals(Connection.ConnectionDirection.OUTGOING, connections.get(0).getDirection());
		assertEquals(Connection.ConnectionDirection.INCOMING, connections.get(1).getDirection());
	}
}
