/*
 * Defines the "Precise Monitor" role: the monitor permission and the TUNE permission, both at full
 * control, on all resources, in the TECHNOLOGY scope. It extends PredefinedRole directly, so it
 * gets no administrate permission. The shared TUNE constant keeps its permission type the same as
 * the one the database manager roles get.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;

import java.util.LinkedList;

public class PredefinedRolePreciseMonitor extends PredefinedRole {

	@Override
	protected String getName() throws PssInternalException {
		return "Precise Monitor";
	}

	@Override
	protected LinkedList<Permission> getPermissions() throws PssInternalException {
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		permissions.add(UserPermissionsManager.MONITOR_FULL_CONTROL.getNewByKey());
		permissions.add(PermissionsFactory.produce(PredefinedRoleDbTechnologyManager.TUNE_PERMISSION_TYPE, PermissionOperations.FULL_CONTROL.getValue()));
		return permissions;
	}

	@Override
	protected LinkedList<Resource<?>> getResources() throws PssInternalException {
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		// A single ResourceAll entry takes the place of per-technology resource entries.
		resources.add(new ResourceAll());
		return resources;
	}

	@Override
	protected String getScope() {
		return "TECHNOLOGY";
	}

}
