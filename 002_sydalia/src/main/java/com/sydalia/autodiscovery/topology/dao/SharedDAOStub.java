/*
 * Implements the shared DAO with an initialisation method that leaves the given entity unchanged
 * and never uses the context.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.TopologyEntity;

/**
 * Shared DAO Stub.
 */
public class SharedDAOStub implements SharedDAO {

	@Override
	public void initEntityProperties(ADDBContext context, TopologyEntity entity) throws ADException {
	}
}
