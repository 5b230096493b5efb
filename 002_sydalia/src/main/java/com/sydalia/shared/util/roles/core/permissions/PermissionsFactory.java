package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;

import java.util.LinkedList;
import java.util.List;

/**
 * Makes permissions from their type and operation names, and lists the permissions that the
 * loaded types and operations allow.
 */
public class PermissionsFactory {

	/**
	 * @throws PssInternalException when the type or the operation is not known
	 */
	public static Permission produce(String permissionType, String permissionOperation) throws PssInternalException {
		// The names are resolved through PermissionKey, and the Permission is built from that key
		// alone.
		return new Permission(new PermissionKey(permissionType, permissionOperation));
	}

	/**
	 * @return the valid permissions of the type with every operation but full control, which
	 * full control of the type depends on
	 */
	public static LinkedList<Permission> getFullControlDependencies(PermissionType permissionType) throws PssInternalException {
		LinkedList<Permission> dependencies = new LinkedList<Permission>();
		// Only the operations listed for this type are tried, in their listed order.
		for (PermissionOperation operation : PermissionOperations.getInstance().getListForPermissionType(permissionType)) {
			Permission permission = new Permission(permissionType, operation);
			// Full control is left out, along with any pairing that is not valid for the type.
			if (!operation.equals(PermissionOperations.FULL_CONTROL) && permission.isValid()) {
				dependencies.add(permission);
			}
		}
		return dependencies;
	}

	/**
	 * @return every valid permission, by type and then operation
	 */
	public static List<Permission> getAllPermissions() throws PssInternalException {
		List<Permission> permissions = new LinkedList<Permission>();
		for (PermissionAbstractComponent component : PermissionTypes.getInstance().getComponents()) {
			// Every component of PermissionTypes is cast to PermissionType, so any other kind of
			// component would throw ClassCastException.
			PermissionType permissionType = (PermissionType) component;
			for (PermissionOperation operation : PermissionOperations.getInstance().getListForPermissionType(permissionType)) {
				Permission permission = new Permission(permissionType, operation);
				// Invalid type and operation pairs are skipped, so the list holds only permissions
				// that can be given.
				if (permission.isValid()) {
					permissions.add(permission);
				}
			}
		}
		return permissions;
	}
}
