package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.TopologyEntity;

/**
 * Loads what all topology entities share, their stored properties.
 */
public interface SharedDAO
{
	/**
	 * Loads the entity's stored properties into it, through the given context.
	 */
	public void initEntityProperties(ADDBContext context, TopologyEntity entity) throws ADException;
}
