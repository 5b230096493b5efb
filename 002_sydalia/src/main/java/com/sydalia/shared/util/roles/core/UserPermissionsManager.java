package com.sydalia.shared.util.roles.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * The permissions of one user: who the user is (by id, by the login-user-id of a request, or by
 * name and encrypted password) and whether a resource, given by its type and id, is permitted.
 */
public class UserPermissionsManager {
	public static final String LOGIN_USER_ID = "login-user-id";

	/**
	 * Shared permission constants for callers to pass to hasPermission and verifyPermission.
	 */
	public static final Permission MONITOR_VIEW = new Permission(PermissionTypes.MONITOR, PermissionOperations.VIEW);
	public static final Permission MONITOR_EXECUTE = new Permission(PermissionTypes.MONITOR, PermissionOperations.EXECUTE);
	public static final Permission MONITOR_FULL_CONTROL = new Permission(PermissionTypes.MONITOR, PermissionOperations.FULL_CONTROL);
	public static final Permission ADMINISTRATE_VIEW = new Permission(PermissionTypes.ADMINISTRATE, PermissionOperations.VIEW);
	public static final Permission ADMINISTRATE_EXECUTE = new Permission(PermissionTypes.ADMINISTRATE, PermissionOperations.EXECUTE);
	public static final Permission ADMINISTRATE_INSTALL = new Permission(PermissionTypes.ADMINISTRATE, PermissionOperations.INSTALL);
	public static final Permission ADMINISTRATE_FULL_CONTROL = new Permission(PermissionTypes.ADMINISTRATE, PermissionOperations.FULL_CONTROL);

	/**
	 * The four resource types that callers pass as the first argument of the checks.
	 */
	public static final ResourceType RESOURCE_TYPE_TECHNOLOGY = ResourceTypeTechnology.getInstance();
	public static final ResourceType RESOURCE_TYPE_ENVIRONMENT = ResourceTypeEnvironment.getInstance();
	public static final ResourceType RESOURCE_TYPE_APPTIER = ResourceTypeApptier.getInstance();
	public static final ResourceType RESOURCE_TYPE_INSTANCE = ResourceTypeInstance.getInstance();

	private User m_user;

	public UserPermissionsManager(int userId) throws PssInternalException {
		// Taken from the kept users of Users, so every manager of this id shares the same User
		// object.
		m_user = Users.getInstance().loadUserById(userId);
	}

	public UserPermissionsManager(Integer userId) throws PssInternalException {
		// userId must not be null, as it is unboxed.
		this(userId.intValue());
	}

	/**
	 * The user is the one whose id the request holds in login-user-id.
	 */
	public UserPermissionsManager(Element request) throws PssInternalException {
		// login-user-id is mandatory and is read as an int.
		this(XmlUtility.getChildTextMandatoryAsInt(request, LOGIN_USER_ID));
	}

	/**
	 * Logs the user in.
	 * @throws PssInternalException when no user has the name or the password does not match
	 */
	public UserPermissionsManager(String userName, String passwordEncrypted) throws PssInternalException {
		// Loaded fresh from the DB, not from the kept users. The load is mandatory, so an unknown
		// name throws here before the password is checked.
		m_user = Users.loadUserByName(userName, true);
		m_user.password(passwordEncrypted, true);
	}

	public Integer getUserId() {
		return m_user.getKey();
	}

	/**
	 * hasPermission answers false where verifyPermission would throw. The String and int forms
	 * differ only in how the resource is looked up.
	 */
	public boolean hasPermission(ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException {
		return m_user.hasPermission(resourceType.getResourceById(resourceId), permissions);
	}

	public boolean hasPermission(ResourceType resourceType, int resourceId, Permission... permissions) throws PssInternalException {
		return m_user.hasPermission(resourceType.getResourceById(resourceId), permissions);
	}

	/**
	 * @throws PssInternalException when one of the permissions is not granted on the resource
	 */
	public void verifyPermission(ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException {
		m_user.verifyPermission(resourceType.getResourceById(resourceId), permissions);
	}

	public void verifyPermission(ResourceType resourceType, int resourceId, Permission... permissions) throws PssInternalException {
		m_user.verifyPermission(resourceType.getResourceById(resourceId), permissions);
	}

	/**
	 * @throws PssInternalException when a permission is not granted on the resource and on all of
	 * its descendants
	 */
	public void verifyCompletePermission(ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException {
		m_user.verifyCompletePermission(resourceType.getResourceById(resourceId), permissions);
	}

	/**
	 * @throws InfraException when the user of the request is not a Precise manager
	 */
	public static void verifyPreciseAdmin(Element request) throws PssInternalException {
		// The user is found by the login-user-id of the request, as in the request constructor.
		User user = new UserPermissionsManager(request).m_user;
		if (!user.isI3Manager()) {
			throw new InfraException(null, "user " + user.getName() + " is not a Precise manager, permission denied");
		}
	}
}
