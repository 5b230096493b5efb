package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsSet;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.LinkedList;

/**
 * A role that the product defines: its name, scope, permissions and resources.
 */
public abstract class PredefinedRole {

	protected abstract String getName() throws PssInternalException;

	protected abstract LinkedList<Permission> getPermissions() throws PssInternalException;

	protected abstract LinkedList<Resource<?>> getResources() throws PssInternalException;

	protected abstract String getScope();

	/**
	 * Adds the role, on no proxy in particular, unless a role of that name exists; an existing
	 * role is left as it is.
	 */
	public void add() throws PssInternalException {
		Roles roles = Roles.getInstance();
		// Roles are matched by name only; an existing role keeps its permissions and resources.
		if (roles.getRoleByName(getName(), false) != null) {
			return;
		}
		Role role = new Role(getName(), ResourcesFactory.produce(getScope()),
				new PermissionsSet(getPermissions(), getResources(), new LinkedList<DbProxy>()));
		// Stored first, then added to the in-memory list; clearing the cache is left to the
		// caller.
		role.add();
		roles.addToList(role);
	}
}
