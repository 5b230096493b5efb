/*
 * Manages role definitions: creating, updating and deleting roles with their permission sets, and
 * rewriting or removing permissions tied to an environment, technology or app-tier context. Two
 * lazily built instances exist, one for main threads and one for other threads, chosen by
 * MainThread.isMainThread(). Each instance holds a RolesList built from all stored role-permission
 * rows, and lookups by id or name add more roles to it. The public add, update and
 * delete-by-id-or-name methods check the caller's admin right, persist through Role, keep the list
 * in step and may trigger a cluster-wide RolesCache clear.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRoles;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.PermissionsSet;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class Roles
{
  	public final static String ROLES_REGISTRY_ROOT   = "/registry/products/infrastructure/roles/";
  	public final static String ROLES_SETTINGS_ROOT   = ROLES_REGISTRY_ROOT + "settings/";
  	public final static String SELECTED_ROLES_TAG = "selected-roles";
  	
	/**
	 * Roles known to this instance, keyed by role key. It starts with every role that has stored
	 * permissions and grows on lookups.
	 */
	private RolesList m_roles;

	private static volatile Roles m_instanceMain = null;
	private static volatile Roles m_instanceProxy = null;

	private Roles() throws PssInternalException
	{
	    m_roles = new RolesList();
		for (DbRolePermission dbRolePermission : DbRolesPermissions.loadAll())
			m_roles.addToList(dbRolePermission);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance of each kind; each build
	 * loads every role-permission row.
	 */
	public static synchronized Roles getInstance() throws PssInternalException
	{ 
		if ( MainThread.isMainThread() )
		{
			if ( m_instanceMain == null )
				m_instanceMain = new Roles();
			return m_instanceMain; 
		}
		else
		{
			if ( m_instanceProxy == null )
				m_instanceProxy = new Roles();
			return m_instanceProxy; 
		}
	}
	
	/**
	 * Dropping the reference makes the next getInstance on the same kind of thread rebuild from
	 * the database; the other kind's instance is kept.
	 */
	public static void clearCache() throws PssInternalException
	{
		if ( MainThread.isMainThread() )
		{
			if ( m_instanceMain != null )
			{
				synchronized ( m_instanceMain ) 
				{
					m_instanceMain = null;
				}
			}
		}
		else
		{
			if ( m_instanceProxy != null )
			{
				synchronized ( m_instanceProxy ) 
				{
					m_instanceProxy = null;
				}
			}
		}
	}
	
	public static void load() throws PssInternalException
	{
		getInstance();	
	}
	
	public void removeEnvironmentRelatedPermissions(String environmentName) throws PssInternalException
	{
		// The id is wrapped in dots, so "prod" becomes ".prod.", and is passed as the
		// specific-context parameter of the delete query.
		String specificContext = new StringBuffer().append(".").append(environmentName).append(".").toString();
		removeContextRelatedPermissions(specificContext);
	}
	
	public void removeTechnologyRelatedPermissions(String technologyCode) throws PssInternalException
	{
		String specificContext = new StringBuffer().append(".").append(technologyCode).append(".").toString();
		removeContextRelatedPermissions(specificContext);
	}
	
	public void removeApptierRelatedPermissions(String apptierId) throws PssInternalException
	{
		String specificContext = new StringBuffer().append(".").append(apptierId).append(".").toString();
		removeContextRelatedPermissions(specificContext);
	}

	/**
	 * Shared by the three remove methods. A query failure is rethrown wrapped in an
	 * InfraException, and the in-memory roles are not touched here.
	 */
	private void removeContextRelatedPermissions(String specificContext) throws PssInternalException
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("specific-context", specificContext);

		try
		{
			I3DbQuery.runAndCheck("deleteContextRelatedPermissions", "in_roles.xml", parameters);
		}
		catch (PssInternalException ie)
		{
			InfraException ie2 = new InfraException(ie, "failed deleting context related permissions");
			throw ie2;
		}
	}
	
	/**
	 * Convenience form that always clears the cache cluster-wide and discards the created Role.
	 */
	public void addNewRole(String name, String resourceTypeName, List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies, User connectedUser) throws PssInternalException
	{
		addNewRole(name, resourceTypeName, permissions, resources, proxies, connectedUser, true);
	}
	
	/**
	 * Checks run in order: caller permission, duplicate name, name characters, delegation of the
	 * new permissions, then the cluster-instance check. A check that throws stops the method
	 * before role.add, so nothing is stored or cached.
	 */
	public synchronized Role addNewRole(String name, String resourceTypeName, List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies, User connectedUser, boolean clearCache) throws PssInternalException
	{	
		verifyPermision(connectedUser);
		verifyNotExistByName(name);
		DbField.isValidDbTextField(name, true, false, Users.getValidChars());

		PermissionsSet permissionsSetToAdd = new PermissionsSet(permissions, resources, proxies);
		permissionsSetToAdd.verifyDelegation(connectedUser);
		
		checkClusterInstances(resourceTypeName,resources);
		
		ResourceType resourceType = ResourcesFactory.produce(resourceTypeName);
		
		Role role = new Role(name, resourceType, permissionsSetToAdd);
		role.add();
		m_roles.addToList(role);
		
		if ( clearCache )
			RolesCache.clearCache(false, true, null);

		return role;
	}

	/**
	 * A null name is skipped, which is how updates signal an unchanged name. Matching against
	 * every stored role ignores case, so "Ops" clashes with an existing "ops" and raises error
	 * 17835.
	 */
	private void verifyNotExistByName(String name) throws PssInternalException 
	{
		if ( name == null )
			return;
		DbRoles list = DbRoles.loadAll();
		for ( DbRole item : list )
		{
			if ( item.getName().equalsIgnoreCase(name))
			{
				InfraException ie = new InfraException(17835, "role name already exist");
				ie.setParameter("role-name", name);
				throw ie;
			}
		}
	}

	public void updateRole(String OldRoleName, String name, String resourceTypeName,
			List<Permission> permissions,
			List<Resource<?>> resources,
			List<DbProxy> proxies,
			User connectedUser,boolean clearCache) throws PssInternalException
	{
		// mustExist true makes a missing role raise error 17845 instead of returning null.
		Role Role = getRoleByName(OldRoleName, true);
		// A name equal to the current one becomes null, so the duplicate check and setName are
		// both skipped.
		if (Role.getName().equals(name))
			name = null; // the name is not changing
		updateRole(Role, name, resourceTypeName, permissions, resources,proxies,connectedUser,clearCache);
	}
		
	/**
	 * Validation runs before any change: caller permission, new-name uniqueness, whether the role
	 * may be changed, and delegation over its current permissions.
	 */
	private void updateRole(Role role, String name, String resourceTypeName, List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies,  User i3User, boolean clearCache) throws PssInternalException
	{
		verifyPermision(i3User);
		verifyNotExistByName(name);
		
		role.verifyOparationAllowed();
		role.verifyDelegation(i3User);
		
		try
		{
		if ( name != null && DbField.isValidDbTextField(name, true, false, Users.getValidChars()) )
			role.setName(name);
			
		boolean updateScope = false;
		// A null type keeps the role's current scope. Otherwise the name is normalized through the
		// factory, and the scope is replaced only if it differs.
		if ( resourceTypeName == null )
			resourceTypeName = role.getResourceType().getName();
		else
		{
			resourceTypeName = ResourcesFactory.produce(resourceTypeName).getName();
			if ( ! role.isScopeEquals(resourceTypeName) ) 
				updateScope = true;
		}
		
		checkClusterInstances(resourceTypeName,resources);
		
		// The new permission set replaces the old one whole. Delegation is checked on the set and
		// again on the role after the set is applied.
		PermissionsSet permissionsSetToAdd = new PermissionsSet(permissions, resources,proxies);
		permissionsSetToAdd.verifyDelegation(i3User);
		
		if ( updateScope )
			role.setResourceType(ResourcesFactory.produce(resourceTypeName));
		role.setPermissions(permissionsSetToAdd);

		role.verifyDelegation(i3User);
		
		role.update();
		}
		catch (PssInternalException e)
		{
			// The in-memory role may hold rejected changes; drop it so it is reloaded from the database.
			m_roles.removeFromList(role);
			throw e;
		}
				
		Users.getInstance().setPermissionChanged(role,clearCache);
	}
	
	/**
	 * Only roles scoped to INSTANCE, in any case, are checked. Instances whose technology is set
	 * for cluster auto-install and that sit in a non-standalone cluster cause error 17894, and
	 * their descriptions are joined without separators into the instances parameter.
	 */
	private void checkClusterInstances(String resourceTypeName,List<Resource<?>> resources) throws PssInternalException
	{
		if ( ! resourceTypeName.equalsIgnoreCase("INSTANCE") ) 
			return;
		
		String instanceOfCluster = "";
		for ( Resource<?> curResource : resources)
		{
			if ( curResource instanceof ResourceInstance )
			{
				DbInstance curInstance = ((ResourceInstance)curResource).getActualResource();
				if (curInstance.getTechnologyCode().isClusterAutoInstall() )
				{
					DbCluster curCluster = curInstance.getCluster();
					if ( curCluster != null && !ClusterType.STANDALONE.equals(curCluster.getType()))
							instanceOfCluster += curInstance.getDescription().getTextSafe();			
				}
			}
		}
		
		if ( ! instanceOfCluster.equals(""))
		{
			InfraException ie = new InfraException(null,"cannot define role on the selected instances, instances are part of a cluster");
			ie.setErrorNumber(17894);
			ie.setParameter("instances", instanceOfCluster);
			throw ie;
		}
	}

	public void updateRole(int OldRoleId, String name, String resourceTypeName,
			List<Permission> permissions,
			List<Resource<?>> resources,
			List<DbProxy> proxies,
			User connectedUser) throws PssInternalException 
	{
		Role dbRole = getRoleById(OldRoleId, true);
		
		if (dbRole.getName().equals(name))
			name = null; // the name is not changing
		
		updateRole(dbRole, name, resourceTypeName, permissions, resources, proxies, connectedUser, true);
	}
	
	public void deleteRole(int roleId, User i3User, boolean clearCache) throws PssInternalException
	{
		// mustExist is false here, so an unknown id yields null, which the private deleteRole
		// ignores after its permission check.
		deleteRole(getRoleById(roleId, false), i3User, clearCache);
	}
	
	public void deleteRole(String roleName, User i3User, boolean clearCache) throws PssInternalException
	{
		deleteRole(this.getRoleByName(roleName, true), i3User, clearCache);
	}
	
	/**
	 * Used after an instance is removed: strips its permissions from every cached role and deletes
	 * roles left empty, without a caller permission check. Removing roles inside the loop works
	 * because getList returns a copy.
	 */
	public void deleteRelatedRole(int instanceId) throws PssInternalException
	{
		for (Role role : m_roles.getList())
		{
			role.deletePermissionsByInstanceId(instanceId);

			if (role.isEmptyPermissions())
			{
				verifyOkToDelete(role);
				Users.getInstance().deleteRoleUsersConnection(role, true);
				m_roles.removeFromList(role);
				role.delete();
			}
		}
	}

	/**
	 * Permission is checked before the null test, so deleting a missing role still needs admin
	 * rights. User links are removed first, then the role leaves the cache and is deleted from
	 * storage.
	 */
	private void deleteRole(Role i3Role, User i3User, boolean clearCache) throws PssInternalException
	{
		verifyPermision(i3User);
		
		if ( i3Role == null)
			return;
		
		i3Role.verifyOparationAllowed();		
		i3Role.verifyDelegation(i3User);
		
		verifyOkToDelete(i3Role);

		Users.getInstance().deleteRoleUsersConnection(i3Role, clearCache);
		
		m_roles.removeFromList(i3Role);
		i3Role.delete();
	}
	
	private void verifyOkToDelete(Role i3Role) throws PssInternalException 
	{
		// Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
		// keeps the last-role check on.
		String ignoreLastRole = QuickRegistry.getValue(ROLES_SETTINGS_ROOT + "ignore-last-role-on-delete");	
		if (Boolean.parseBoolean(ignoreLastRole))
			return;
		
		if (Users.getInstance().isLastRoleForAnyUser(i3Role))
			throw new InfraException(null, "cannot delete this role. deleting this role will leave one or more users without assigned roles");
	}

	/**
	 * Looks in the cached list first, then loads from the database and caches what it finds. A
	 * null from the loader is returned as null.
	 */
	public Role getRoleById(int id, boolean mustExist)  throws PssInternalException
	{
		Role result = m_roles.getById(id);
		if ( result == null ) // not found in local memory
		{
			DbRole dbRole = DbRole.loadById(id, mustExist);
			if ( dbRole != null)
			{
				result = new Role(dbRole, true);
				m_roles.addToList(result);
			}
		}
		return result;
	}
	
	/**
	 * Scans cached roles with Role.isName, then loads by name with false and caches the result.
	 * The mustExist choice is applied here, raising error 17845 with the name.
	 */
	public Role getRoleByName(String name, boolean mustExist)  throws PssInternalException
	{
		for ( Role item : m_roles.getList() )
		{
			if ( item.isName(name) )
				return item;
		}
				
		DbRole dbRole = DbRole.loadByName(name,false);
		if ( dbRole != null )
		{
			Role result = new Role(dbRole, true);
			m_roles.addToList(result);
			return result;
		}
		else
		{	if ( mustExist )
			{
				InfraException ie = new InfraException(17845, "role does not exist");
				ie.setParameter("role-name", name);
				throw ie;
			}
			else
				return null;
		}
	}
	
	/**
	 * Scope names offered for roles: every resource type name except proxy types, in factory
	 * order.
	 */
	public static LinkedList<String> getScopes() throws PssInternalException
	{
		LinkedList<ResourceType> resourceTypes = ResourcesFactory.getAllResourceTypes();
		LinkedList<String> roleScopes = new LinkedList<String>();
		for( ResourceType resourceType : resourceTypes)
		{
			if (resourceType instanceof ResourceTypeProxy)
				continue;
			else
				roleScopes.add(resourceType.getName());
		}
		return roleScopes;
	}
	
	public Role getById(int id) {
		return this.m_roles.getById(id);
	}
	
	/**
	 * Returns a copy, so callers may add or remove roles while iterating it.
	 */
	public LinkedList<Role> getList() {
		return this.m_roles.getList();
	}

	public void addToList(Role role) {
		this.m_roles.addToList(role);
	}
	
	/**
	 * proxyId must be non-null, since toString is called on it. Both contexts use the same proxy,
	 * so only the environment part differs between the old and new keys.
	 */
	public void updateEnvironmentNameInPermissions(String environmentOldName, String environmentNewName, Integer proxyId) throws PssInternalException
	{
		PermissionResourceContext oldContext = PermissionResourceContext.buildFullContextForResource(ResourceTypeEnvironment.getInstance(), environmentOldName);
		oldContext.setProxyContext(proxyId.toString());
		
		PermissionResourceContext newContext = PermissionResourceContext.buildFullContextForResource(ResourceTypeEnvironment.getInstance(), environmentNewName);
		newContext.setProxyContext(proxyId.toString());

		updateContextRelatedPermissions(newContext.getKey(), oldContext.getKey());	
	}
	
	/**
	 * Runs updateContextRelatedPermissions from in_roles.xml with both keys and rewraps any
	 * failure; cached roles are not updated here.
	 */
	private void updateContextRelatedPermissions(String newContext, String oldContext) throws PssInternalException
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("new-context", newContext);
		parameters.put("old-context", oldContext);

		try
		{
			I3DbQuery.runAndCheck("updateContextRelatedPermissions", "in_roles.xml", parameters);
		}
		catch (PssInternalException ie)
		{
			InfraException ie2 = new InfraException(ie, "failed updating context related permissions");
			throw ie2;
		}
	}
	
	public static void verifyPermision(User i3User) throws PssInternalException
	{
		i3User.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN"));
	}
	
	/**
	 * Clears the local cache first, then collects roles without permissions and deletes each by
	 * name as the admin user with clearCache false. One cluster-wide clear follows if requested.
	 */
	public void deleteEmptyRoles(boolean clearCache) throws PssInternalException
	{
		RolesCache.clearLocalCache();
		RolesList rolesToDelete = new RolesList();
		for (Role role : this.m_roles.getList())
		{
			if ( role.isEmptyPermissions() )
				rolesToDelete.addToList(role);
		}

		User admin = Users.loadUserByName("admin", false);
		for (Role role : rolesToDelete.getList())
			deleteRole(role.getName(),admin, false); // don't handle cache per role
			
		if ( clearCache )
			RolesCache.clearCache(false, true, null);
	}
}
