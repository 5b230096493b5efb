package com.sydalia.shared.util.harvester;

import java.util.List;

/**
 * Tells the harvester which servers to harvest from, and where it keeps its settings and cache.
 */
public interface ServersProducerInterface
{
	/**
	 * Declared to throw any exception, so implementations may pass on failures to build the list.
	 */
	public List<ServerProperties> getServersProperties() throws Exception;

	public String getHarvesterI3RegistryPath();

	public String getCommMsg();

	public String getCashingPath();

	public boolean stopHarvestingFromServers();
}
