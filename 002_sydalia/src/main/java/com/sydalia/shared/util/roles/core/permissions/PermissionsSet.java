package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * The permissions of a role: one Permission per permission key, each with the resource contexts
 * it is given on. A permission of the set grants another permission when its key contains the
 * other's key (same type, an operation that includes the other) and one of its contexts covers
 * the resource asked about.
 */
public class PermissionsSet
{
	/** Keys of add(HashMap): the permission type and operation names and the context string. */
	public static final String PERMISSION_TYPE_PARAMETER = "permission-type";
	public static final String PERMISSION_OPERATION_PARAMETER = "permission-operation";
	public static final String CONTEXT_PARAMETER = "context";

	/**
	 * Keyed by permission key, so each key appears only once. The map is linked, so iteration
	 * follows first-add order, which is the order used by addRoleConnection, verifyDelegation and
	 * the checks.
	 */
	private final LinkedHashMap<PermissionKey, Permission> m_permissions = new LinkedHashMap<PermissionKey, Permission>();

	public PermissionsSet()
	{
	}

	/**
	 * The permissions (with their dependencies) given on the resources, limited to the proxies
	 * when any are given.
	 */
	public PermissionsSet(List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies) throws PssInternalException
	{
		update(permissions, resources, proxies, true);
	}

	private Permission getOrAdd(PermissionKey key)
	{
		// There is one Permission per key, so adding the same key again adds contexts to the first
		// one.
		Permission permission = m_permissions.get(key);
		if (permission == null)
		{
			permission = new Permission(key);
			m_permissions.put(key, permission);
		}
		return permission;
	}

	/**
	 * Adds one stored row: type, operation and context string (see the *_PARAMETER keys), without
	 * dependencies and without verifying the context.
	 */
	public void add(HashMap<String, String> userRolePermission) throws PssInternalException
	{
		// Unknown type or operation names throw from produce.
		Permission permission = PermissionsFactory.produce(userRolePermission.get(PERMISSION_TYPE_PARAMETER),
				userRolePermission.get(PERMISSION_OPERATION_PARAMETER));
		addNoDependenciesNoDependantsNotMandatory(permission, new PermissionResourceContext(userRolePermission.get(CONTEXT_PARAMETER)));
	}

	/**
	 * Adds the context to the permission of the same key as it is: no dependencies are added and
	 * a context the permission cannot be defined on is skipped, not reported.
	 */
	public void addNoDependenciesNoDependantsNotMandatory(Permission permission, PermissionResourceContext context) throws PssInternalException
	{
		getOrAdd(permission.getKey()).addContext(context, false);
	}

	/**
	 * True when a permission of the set holds the permission's key and all its contexts.
	 */
	public boolean contains(Permission permission) throws PssInternalException
	{
		for (Permission own : m_permissions.values())
		{
			// A single own permission must hold the asked permission whole. Contexts are never
			// combined across own permissions.
			if (own.contains(permission, false))
				return true;
		}
		return false;
	}

	/**
	 * Associates (or removes) the permissions on the resources and proxies. Associating a
	 * permission also associates the permissions it depends on; removing it also removes the
	 * permissions that depend on it. Contexts carried by the given permissions are applied too.
	 * With no resources given, the permissions hold on all resources, as the GUI's requests give them.
	 */
	public void update(List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies, boolean associate)
		throws PssInternalException
	{
		// Null permissions leave the set unchanged.
		if (permissions == null)
			return;
		// No resources means all resources, so a null or empty list becomes a single ResourceAll.
		if (resources == null || resources.isEmpty())
			resources = Collections.<Resource<?>>singletonList(new ResourceAll());
		for (Permission permission : permissions)
		{
			// Associating also brings in what the permission needs, and removing also brings in
			// what needs it. Either way, no permission is left in the set without its
			// dependencies.
			LinkedList<Permission> related = associate ? permission.getDependencies() : permission.getDependants();
			// The permission itself goes first in the list, so it is updated before the related
			// ones.
			related.addFirst(permission);
			for (Permission one : related)
			{
				Permission target = getOrAdd(one.getKey());
				// The context carried by the given permission, not by the related one, is applied
				// to every target.
				target.updateContextByPermission(permission, associate);
				if (resources != null)
				{
					for (Resource<?> resource : resources)
						target.updateResources(resource, associate);
				}
				// With proxies null, no proxy is associated or removed.
				if (proxies != null)
				{
					for (DbProxy proxy : proxies)
						target.updateProxies(proxy, associate);
				}
			}
		}
	}

	/**
	 * Stores the permissions of the role: rows of the role not in the set are deleted, missing
	 * ones added.
	 */
	public void update(DbRole dbRole) throws PssInternalException
	{
		// Every stored row of the role is deleted first, and then every permission of the set is
		// written, so the stored rows end up matching the set.
		deleteRoleConnection(dbRole);
		addRoleConnection(dbRole);
	}

	public void addRoleConnection(DbRole dbRole) throws PssInternalException
	{
		for (Permission permission : m_permissions.values())
			permission.addRoleConnection(dbRole);
	}

	public void deleteRoleConnection(DbRole dbRole) throws PssInternalException
	{
		// Every row of the role goes, whatever its permission.
		for (DbRolePermission rolePermission : DbRolesPermissions.loadByRoleId(Integer.valueOf(dbRole.getId())))
			rolePermission.delete();
	}

	/**
	 * Deletes the stored role permissions whose context is the instance (the instance is gone).
	 */
	public void deleteRelatedRolePermission(int instanceId) throws PssInternalException
	{
		String instance = String.valueOf(instanceId);
		// Reads the stored rows of every role and parses each context. Only rows whose instance
		// context equals the id as text are deleted, so instance 42 matches "42".
		for (DbRolePermission rolePermission : DbRolesPermissions.loadAll())
		{
			PermissionResourceContext context = new PermissionResourceContext(rolePermission.getContextString());
			if (instance.equals(context.getInstanceIdContext()))
				rolePermission.delete();
		}
	}

	/**
	 * True when any own permission whose key contains the asked key applies on the resource.
	 * checkPartial is passed on unchanged.
	 */
	public boolean checkPermission(Permission permission, Resource<?> resource, boolean checkPartial) throws PssInternalException
	{
		for (Permission own : granting(permission))
		{
			if (own.appliesOnResource(resource, checkPartial))
				return true;
		}
		return false;
	}

	public boolean checkPermission(Permission permission, PermissionResourceContext context) throws PssInternalException
	{
		for (Permission own : granting(permission))
		{
			if (own.appliesOnContext(context))
				return true;
		}
		return false;
	}

	public boolean checkPermissionOnAllResources(Permission permission, ResourceType resourceType) throws PssInternalException
	{
		for (Permission own : granting(permission))
		{
			if (own.definedOnAllResources(resourceType))
				return true;
		}
		return false;
	}

	public boolean allDescendantsPermitted(Permission permission, Resource<?> resource) throws PssInternalException
	{
		for (Permission own : granting(permission))
		{
			if (own.appliesOnAllDescendants(resource))
				return true;
		}
		return false;
	}

	/**
	 * True when the set may hand the permission on the context to others: a granting permission
	 * has a context that delegates it.
	 */
	public boolean checkDelegation(Permission permission, PermissionResourceContext context) throws PssInternalException
	{
		for (Permission own : granting(permission))
		{
			if (own.delegatesContext(context))
				return true;
		}
		return false;
	}

	/**
	 * Throws when the user may not delegate one of the permissions on one of its contexts.
	 */
	public void verifyDelegation(User user) throws PssInternalException
	{
		// Stops at the first permission that the user may not delegate.
		for (Permission permission : m_permissions.values())
			permission.verifyDelegation(user);
	}

	/**
	 * Several own permissions may grant the same asked permission, and each check above succeeds
	 * if any one of them does.
	 */
	private LinkedList<Permission> granting(Permission permission) throws PssInternalException
	{
		LinkedList<Permission> granting = new LinkedList<Permission>();
		for (Permission own : m_permissions.values())
		{
			if (own.getKey().contains(permission.getKey()))
				granting.add(own);
		}
		return granting;
	}

	public boolean containsAnyPermissionOnAllResources(ResourceType resourceType) throws PssInternalException
	{
		for (Permission permission : m_permissions.values())
		{
			if (permission.definedOnAllResources(resourceType))
				return true;
		}
		return false;
	}

	/**
	 * Adds a summary of each permission that is not empty to the role element.
	 */
	public Element getPermissionsSummaryXml(Element role, ResourceType resourceType) throws PssInternalException
	{
		for (Permission permission : getPermissions())
		{
			// Permissions with no context, such as those left after a removal, are skipped.
			if (!permission.isEmpty())
				role.addContent(permission.getSummary(resourceType).getXml());
		}
		return role;
	}

	/**
	 * The resources of all permissions, each once.
	 */
	public LinkedList<Resource<?>> getResources(ResourceType resourceType) throws PssInternalException
	{
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		for (Permission permission : m_permissions.values())
		{
			for (Resource<?> resource : permission.getResources(resourceType))
			{
				// Duplicates are found by the resources' equals. Each check scans the whole list
				// built so far.
				if (!resources.contains(resource))
					resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * The proxies the permissions are limited to; all proxies when one is given on all of them.
	 */
	public HashSet<DbProxy> getProxies(ResourceType resourceType) throws PssInternalException
	{
		// A set, so a proxy named by several permissions appears only once.
		HashSet<DbProxy> proxies = new HashSet<DbProxy>();
		for (Permission permission : m_permissions.values())
			proxies.addAll(permission.getProxiesFromContexts());
		return proxies;
	}

	/**
	 * The same as getProxies, in the order of the proxies of the database.
	 */
	public List<DbProxy> getProxiesFullList(ResourceType resourceType) throws PssInternalException
	{
		HashSet<DbProxy> proxies = getProxies(resourceType);
		LinkedList<DbProxy> list = new LinkedList<DbProxy>();
		// The DB list gives the order. A proxy in the set that the DB does not list is left out.
		for (DbProxy proxy : DbProxies.loadAll(false))
		{
			if (proxies.contains(proxy))
				list.add(proxy);
		}
		return list;
	}

	/**
	 * The permissions, ordered by type and, within a type, broader operations first.
	 */
	public LinkedList<Permission> getPermissions() throws PssInternalException
	{
		LinkedList<Permission> permissions = new LinkedList<Permission>(m_permissions.values());
		// Sorts a copy by Permission's natural order, so the set's own order is untouched.
		Collections.sort(permissions);
		return permissions;
	}
}
