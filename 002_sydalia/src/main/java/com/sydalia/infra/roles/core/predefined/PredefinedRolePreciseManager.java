/*
 * Defines a role named "Precise Manager" with full control over every permission type on all
 * resources, in the TECHNOLOGY scope it inherits. Its add() either creates the role or, if a role
 * with that name already exists, forces its permissions and resources to the values computed here
 * and calls update on it.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.LinkedList;

public class PredefinedRolePreciseManager extends PredefinedRoleManager {

	@Override
	protected String getName() {
		return "Precise Manager";
	}

	@Override
	protected LinkedList<Permission> getPermissions() throws PssInternalException {
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		// The list is built from the registered permission types at call time, so a type added
		// later is granted on the next add().
		for (PermissionType permissionType : PermissionTypes.getInstance().getList()) {
			permissions.add(new Permission(permissionType, PermissionOperations.FULL_CONTROL));
		}
		return permissions;
	}

	@Override
	protected LinkedList<Resource<?>> getResources() throws PssInternalException {
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		// A single ResourceAll entry takes the place of the per-technology entries other manager
		// roles use.
		resources.add(new ResourceAll());
		return resources;
	}

	@Override
	public void add() throws PssInternalException {
		Role i3Manager = Roles.getInstance().getRoleByName(getName(), false);
		if (i3Manager == null) {
			super.add();
		} else {
			// Overwrites the existing role's permissions and resources with the ones computed
			// here, then calls update to apply the change.
			i3Manager.updatePermissionsForce(getPermissions(), getResources(), new LinkedList<>(), true);
			i3Manager.update();
		}
	}

}
