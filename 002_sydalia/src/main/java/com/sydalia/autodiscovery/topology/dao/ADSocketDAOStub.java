/*
 * Implements the socket DAO with no storage. The update, save and relate-remote methods ignore
 * their arguments. Both methods that relate local sockets to instances return null without reading
 * the twin server.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Server;

import java.util.List;

/**
 * AD Socket DAO Stub
 */
public class ADSocketDAOStub implements ADSocketDAO {

    @Override
    public void updateTwinSocketsToNullForServers(ADDBContext dbContext, List<Server> servers) throws ADException {
    }

    @Override
    public List<ADSocket> relateLocalSocketsToInstancesByOther(ADDBContext context, Server twinServer) throws ADException {
        // Null, not an empty list, reaches the caller here and in the pid variant, so callers need
        // a null check before iterating.
        return null;
    }

    @Override
    public List<ADSocket> relateLocalSocketsToInstancesByPid(ADDBContext context, Server twinServer) throws ADException {
        return null;
    }

    @Override
    public void saveSockets(ADDBContext context, Server detectionServer, List<ADSocket> allSockets) throws ADException {
    }

    @Override
    public void relateRemoteSocketsToTwinSockets(ADDBContext context, Server detectionServer) throws ADException {
    }

}
