/*
 * Declares the socket store operations; each one works in the session and transaction of the
 * ADDBContext it is given, and each can fail with ADException.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Server;

import java.util.List;

/**
 * Stores discovered sockets and relates them to instances and to their twin sockets on other
 * servers.
 */
public interface ADSocketDAO
{
	public void updateTwinSocketsToNullForServers(ADDBContext dbContext, List<Server> servers) throws ADException;

	/**
	 * The two relate calls differ in how sockets are matched, by pid or otherwise, and both return
	 * the sockets involved.
	 */
	public List<ADSocket> relateLocalSocketsToInstancesByOther(ADDBContext context, Server twinServer) throws ADException;

	public List<ADSocket> relateLocalSocketsToInstancesByPid(ADDBContext context, Server twinServer) throws ADException;

	public void saveSockets(ADDBContext context, Server detectionServer, List<ADSocket> allSockets) throws ADException;

	public void relateRemoteSocketsToTwinSockets(ADDBContext context, Server detectionServer) throws ADException;
}
