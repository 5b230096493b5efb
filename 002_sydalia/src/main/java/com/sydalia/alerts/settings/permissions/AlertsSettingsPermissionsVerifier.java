/*
 * Answers the alerts settings permission checks for a user id. The any-resource checks load the
 * user through Users and ask whether it holds the administrate view or execute permission
 * anywhere. The resource checks pass a technology, instance or environment resource type and its
 * id through hasPermission.
 */
package com.sydalia.alerts.settings.permissions;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;

/**
 * Tells whether a user may view or change the alerts settings: the administrate permission on a
 * technology, an instance, an environment, or on any resource at all.
 */
public class AlertsSettingsPermissionsVerifier
{
	/**
	 * One view permission on any resource is enough here, whatever the resource type.
	 */
	public static boolean userHasAdministrativeViewPermission(int userId) throws PssInternalException
	{
		return Users.getInstance().loadUserById(userId).hasPermissionOnAnyResource(UserPermissionsManager.ADMINISTRATE_VIEW);
	}

	public static boolean userHasAdministrativeExecutePermission(int userId) throws PssInternalException
	{
		return Users.getInstance().loadUserById(userId).hasPermissionOnAnyResource(UserPermissionsManager.ADMINISTRATE_EXECUTE);
	}

	/**
	 * The id is the text of the request attribute, checked against the technology resource type.
	 */
	public static boolean userHasAdministrativeTechnologyViewPermission(int userId, String technologyId) throws PssInternalException
	{
		return hasPermission(userId, UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, technologyId, false);
	}

	public static boolean userHasAdministrativeTechnologyExecutePermission(int userId, String technologyId) throws PssInternalException
	{
		return hasPermission(userId, UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, technologyId, true);
	}

	public static boolean userHasAdministrativeInstanceViewPermission(int userId, String instanceId) throws PssInternalException
	{
		return hasPermission(userId, UserPermissionsManager.RESOURCE_TYPE_INSTANCE, instanceId, false);
	}

	public static boolean userHasAdministrativeInstanceExecutePermission(int userId, String instanceId) throws PssInternalException
	{
		return hasPermission(userId, UserPermissionsManager.RESOURCE_TYPE_INSTANCE, instanceId, true);
	}

	/**
	 * Environments have a view check only, with no execute counterpart.
	 */
	public static boolean userHasAdministrativeEnvironmentViewPermission(int userId, String environmentId) throws PssInternalException
	{
		return hasPermission(userId, UserPermissionsManager.RESOURCE_TYPE_ENVIRONMENT, environmentId, false);
	}

	/**
	 * The flag picks the level: true asks for ADMINISTRATE_EXECUTE, false for ADMINISTRATE_VIEW,
	 * on the given resource type and id.
	 */
	private static boolean hasPermission(int userId, ResourceType resourceType, String resourceId, boolean execute) throws PssInternalException
	{
		return new UserPermissionsManager(userId).hasPermission(resourceType, resourceId,
			execute ? UserPermissionsManager.ADMINISTRATE_EXECUTE : UserPermissionsManager.ADMINISTRATE_VIEW);
	}
}
