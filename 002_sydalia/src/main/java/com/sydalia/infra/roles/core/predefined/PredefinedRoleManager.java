/*
 * Base for manager roles: grants administrate and monitor permissions at full control and places
 * the role in the TECHNOLOGY scope, while subclasses supply name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.util.LinkedList;

public abstract class PredefinedRoleManager extends PredefinedRole {

	@Override
	protected LinkedList<Permission> getPermissions() throws PssInternalException {
		// A new list is built on each call, so subclasses can append to it, as the database roles
		// do.
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		permissions.add(UserPermissionsManager.ADMINISTRATE_FULL_CONTROL.getNewByKey());
		permissions.add(UserPermissionsManager.MONITOR_FULL_CONTROL.getNewByKey());
		return permissions;
	}

	@Override
	protected String getScope() {
		return "TECHNOLOGY";
	}

}
