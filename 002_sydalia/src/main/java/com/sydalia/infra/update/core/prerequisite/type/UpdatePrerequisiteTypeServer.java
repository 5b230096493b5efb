/*
 * Prerequisite type that is checked on the very server being processed: getServer returns
 * currentServer unchanged, without consulting the update.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.exception.PssInternalException;

public class UpdatePrerequisiteTypeServer extends UpdatePrerequisiteType
{
    public UpdatePrerequisiteTypeServer()
    {
        super("server");
    }

    public DbServer getServer(DbServer currentServer, Update update) throws PssInternalException
    {
        return currentServer;
    }
}
