/*
 * Declares how discovered connections are saved, as one list, in the caller's ADDBContext.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.Connection;

import java.util.List;

/**
 * Stores discovered connections.
 */
public interface ConnectionDAO
{
	public void saveConnections(ADDBContext context, List<Connection> networkConnections) throws ADException;
}
