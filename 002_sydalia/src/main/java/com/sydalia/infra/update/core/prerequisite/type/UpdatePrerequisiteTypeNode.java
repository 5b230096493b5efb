package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Scope "node": one server per proxy stands for that proxy.
 */
public class UpdatePrerequisiteTypeNode extends UpdatePrerequisiteType
{
    public UpdatePrerequisiteTypeNode()
    {
        super("node");
    }

    /**
     * Uses the proxy of currentServer, so currentServer must not be null here.
     */
    public DbServer getServer(DbServer currentServer, Update update) throws PssInternalException
    {
        // Return the first server of the update that is on the same proxy as the current server.
        return update.getServersByFilter(false, true).filterByProxy(currentServer.getProxy()).getFirst();
    }
}
