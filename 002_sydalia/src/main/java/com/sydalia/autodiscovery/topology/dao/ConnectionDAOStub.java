/*
 * Implements the connection DAO with a save method that ignores the context and list, storing
 * nothing and never throwing.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.Connection;

import java.util.List;

/**
 * Connection DAO Stub
 */
public class ConnectionDAOStub implements ConnectionDAO {

	@Override
	public void saveConnections(ADDBContext context, List<Connection> networkConnections) throws ADException {
	}

}
