/*
 * Loads role permissions into a list through named queries: all of them, those of one role, or
 * those of one user. Each loader binds at most one id and shares a single load that turns each row
 * into a DbRolePermission.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The permissions given to roles, loaded from the queries in in_db_roles_permissions.xml.
 */
public class DbRolesPermissions extends LinkedList<DbRolePermission> {
	private static final String QUERIES_FILE = "in_db_roles_permissions.xml";

	private static DbRolesPermissions load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbRolesPermissions list = new DbRolesPermissions();
		while (query.skipToNextRow()) {
			// An empty result leaves the list empty; the row is passed without a prefix.
			list.add(new DbRolePermission(query.getCurrentRowValues()));
		}
		return list;
	}

	public static DbRolesPermissions loadAll() throws PssInternalException {
		return load("GetAllRolesPermissions", new QuickBind());
	}

	public static DbRolesPermissions loadByRoleId(Integer roleId) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// loadByRoleId and loadByUserId bind the same single value and differ only in the query
		// name.
		bind.add(roleId);
		return load("GetRolesPermissionsByRole", bind);
	}

	/**
	 * @return the permissions of every role of the user
	 */
	public static DbRolesPermissions loadByUserId(Integer userId) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(userId);
		return load("GetRolesPermissionsByUser", bind);
	}
}
