/*
 * Extends the per-technology manager role with a TUNE permission at full control, on top of the
 * inherited administrate and monitor permissions, for database technology roles.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;

import java.util.LinkedList;

public abstract class PredefinedRoleDbTechnologyManager extends PredefinedRoleTechologyManager {

	/**
	 * The monitor role grants this same permission type, so both stay aligned through this
	 * constant.
	 */
	public static final String TUNE_PERMISSION_TYPE = "TUNE";

	@Override
	protected LinkedList<Permission> getPermissions() throws PssInternalException {
		// Appends to the list the parent builds.
		LinkedList<Permission> permissions = super.getPermissions();
		permissions.add(PermissionsFactory.produce(TUNE_PERMISSION_TYPE, PermissionOperations.FULL_CONTROL.getValue()));
		return permissions;
	}

}
