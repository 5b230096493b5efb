/*
 * Prerequisite type whose check does not depend on the current server: getServer ignores it and
 * takes the first server from the update's filtered server list.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.exception.PssInternalException;

public class UpdatePrerequisiteTypeGlobal extends UpdatePrerequisiteType
{
    public UpdatePrerequisiteTypeGlobal()
    {
        super("global");
    }

    public DbServer getServer(DbServer currentServer, Update update) throws PssInternalException
    {
        // Return the first server, it is not important which one.
        return update.getServersByFilter(false, true).getFirst();
    }
}
