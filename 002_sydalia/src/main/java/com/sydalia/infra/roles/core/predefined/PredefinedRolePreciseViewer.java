/*
 * Defines the "Precise Viewer" role, which holds only the monitor permission at full control, on
 * all resources through one ResourceAll entry, in the TECHNOLOGY scope.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;

import java.util.LinkedList;

public class PredefinedRolePreciseViewer extends PredefinedRole {

	@Override
	protected String getName() throws PssInternalException {
		return "Precise Viewer";
	}

	@Override
	protected LinkedList<Permission> getPermissions() throws PssInternalException {
		// Compared with the monitor role this leaves out TUNE, and compared with the manager roles
		// it leaves out administrate.
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		permissions.add(UserPermissionsManager.MONITOR_FULL_CONTROL.getNewByKey());
		return permissions;
	}

	@Override
	protected LinkedList<Resource<?>> getResources() throws PssInternalException {
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		resources.add(new ResourceAll());
		return resources;
	}

	@Override
	protected String getScope() {
		return "TECHNOLOGY";
	}

}
