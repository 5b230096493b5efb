package com.sydalia.infra.ui.core.verifiers.permissions;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * The permissions one UI part needs, read from its settings' permission elements
 * (type and operation attributes): the user needs them all on each resource the request names,
 * or on some resource when it names none.
 */
public class PermissionsVerifier
{
	private List<Permission> m_permissions = new LinkedList<Permission>();

	public PermissionsVerifier(String uiIdentifier, Element permissions) throws PssInternalException
	{
		// Only direct permission children count. With none, every user passes.
		for (Object child : permissions.getChildren("permission"))
		{
			Element permission = (Element)child;
			m_permissions.add(PermissionsFactory.produce(permission.getAttributeValue("type"), permission.getAttributeValue("operation")));
		}
	}

	public boolean verifyFullAccess(LinkedList<UiResourceDefinition> resources, User loggedInUser) throws PssInternalException
	{
		Permission[] permissions = m_permissions.toArray(new Permission[m_permissions.size()]);
		// A null list means the request names no resource. Each permission must then be held on
		// some resource, not necessarily the same one.
		if (resources == null)
		{
			for (Permission permission : permissions)
			{
				if (!loggedInUser.hasPermissionOnAnyResource(permission))
					return false;
			}
			return true;
		}
		// An empty list, unlike null, grants access without any check.
		for (UiResourceDefinition resource : resources)
		{
			// All the permissions are checked together against each named resource.
			if (!loggedInUser.hasPermission(ResourcesFactory.produce(resource.getType(), resource.getId()), permissions))
				return false;
		}
		return true;
	}
}
