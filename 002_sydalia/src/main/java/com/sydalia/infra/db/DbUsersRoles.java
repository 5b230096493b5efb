/*
 * Loads user-to-role link rows as a list, either all of them or only those for one user or one
 * role. Every public entry point ends in the private load, which runs the same query for all links
 * and filters each row in memory, so a filtered call still reads the whole result.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class DbUsersRoles extends LinkedList<DbUserRole> {
    private static final String                QUERIES_FILE            = "in_db_users_roles.xml";

    public static DbUsersRoles loadAll() throws PssInternalException {
        return load(null, null);
    }

    public static DbUsersRoles loadByUser(DbUser user) throws PssInternalException {
        return load(user.getId(), true);
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a decimal integer, before
     * any query runs.
     */
    public static DbUsersRoles loadByUser(String userId) throws PssInternalException {
        return load(Integer.parseInt(userId), true);
    }

    public static DbUsersRoles loadByUser(int userId) throws PssInternalException {
        return load(userId, true);
    }

    public static DbUsersRoles loadByRole(int roleId) throws PssInternalException {
        return load(roleId, false);
    }

    public static DbUsersRoles loadByRole(String roleId) throws PssInternalException {
        return loadByRole(Integer.parseInt(roleId));
    }

    public static DbUsersRoles loadByRole(DbRole role) throws PssInternalException {
        return load(role.getId(), false);
    }

    /**
     * A null byUser keeps every row and ignores id; true matches id against the row's user, false
     * against its role.
     */
    private static DbUsersRoles load(Integer id, Boolean byUser) throws PssInternalException {
        DbUsersRoles usersRoles = new DbUsersRoles();
        I3DbQuery query = new I3DbQuery("GetUsersRolesAll", QUERIES_FILE);
        while (query.skipToNextRow()) {
            DbUserRole userRole = new DbUserRole(query.getCurrentRowValues());
            if (byUser == null) {
                usersRoles.add(userRole);
                continue;
            }
            
            if (byUser) {
                if (userRole.getUser().getId() == id) {
                    usersRoles.add(userRole);
                }
            }
            
            if (!byUser) {
                if (userRole.getRole().getId() == id) {
                    usersRoles.add(userRole);
                }
            }
        }
        return usersRoles;
    }

    
}
