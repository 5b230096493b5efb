/*
 * Holds one user's roles in the inherited m_rolesList and answers permission, delegation and proxy
 * questions by asking each role in turn, granting as soon as any one role does. The user id ties
 * the set to the database: the int constructor stores it and calls init(), and load() reads the
 * role-permission rows for that id. The no-argument form starts without an id, for users not yet
 * stored or as an empty skip set. Links are written by setUserAndCommit (insert) or
 * setUserAndUpdate (delete all, then insert); both take the id from the User first.
 */
package com.sydalia.shared.util.roles.core.users;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.infra.roles.core.RolesList;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class UserRoles extends RolesList{
	/**
	 * Name of the query in in_roles.xml that removes this user's role links; it is run with the
	 * user-id parameter.
	 */
	private static final String DELETE_USER_ROLES_CONNECTION_QUERY = "deleteUserRolesConnection";
	/**
	 * Null for sets built without a user; deleteConnectionsFromDb and commit need it set.
	 */
	private Integer m_userId;

	public UserRoles() throws PssInternalException
	{
		m_userId = null;
	}
	
	public UserRoles(int userId) throws PssInternalException
	{
		m_userId = userId;
		init();
	}
	
	@Override
	protected void load() throws PssInternalException
	{		
		// Each role-permission row for this user is merged into the list through addToList.
		DbRolesPermissions dbUserRolesPermissions = DbRolesPermissions.loadByUserId(m_userId);
		for (DbRolePermission dbUserRolePermission : dbUserRolesPermissions)
			addToList(dbUserRolePermission);		
	}

	/**
	 * Removes every stored role link for this user and wraps a RetrieverException as an
	 * InfraException. Needs a non-null id.
	 */
	public void deleteConnectionsFromDb() throws PssInternalException 
	{
		Parameters parameters = new Parameters();
		parameters.setParameter(User.USER_ID_PARAMETER, m_userId.intValue());
		
		try {

			I3DbQuery.runAndCheck(DELETE_USER_ROLES_CONNECTION_QUERY, "in_roles.xml", parameters);
		} 
		catch (RetrieverException e) 
		{
			InfraException exception = new InfraException(e, "failed deleting user roles");
			exception.setErrorNumber(17826);
			throw exception;
		}		
	}

	public void setUserAndCommit(User user) throws PssInternalException 
	{
		m_userId = user.getKey();
		commit();		
	}
	
	/**
	 * Inserts one DbUserRole per role currently held, loading both the user row and the role row
	 * by key.
	 */
	private void commit() throws PssInternalException
	{		
		for (Role role : m_rolesList.values())
		{
			DbUserRole userRole = new DbUserRole(DbUser.loadById(m_userId, true), DbRole.loadById(role.getKey(), true), true);
			userRole.add();
		}
	}

	/**
	 * Uses an empty skip set, so every role held is verified.
	 */
	public void verifyDelegation(User i3user) throws PssInternalException 
	{
		verifyDelegation(i3user, new UserRoles());		
	}
	
	/**
	 * Roles also present in rolesToSkip are not verified; each remaining role runs its own
	 * delegation check against the given user.
	 */
	public void verifyDelegation(User i3user, UserRoles rolesToSkip) throws PssInternalException 
	{
		for (Role role : m_rolesList.values())
			if (!rolesToSkip.exists(role))
				role.verifyDelegation(i3user);
	}

	/**
	 * Deletion must come before commit: in the reverse order, the links just inserted would be
	 * wiped out.
	 */
	public void setUserAndUpdate(User user) throws PssInternalException 
	{
		m_userId = user.getKey();
		
		deleteConnectionsFromDb();
		commit();	
	}
	
	public boolean existsByName(String roleName) throws PssInternalException 
	{
		for (Role role : m_rolesList.values())
			if (role.isName(roleName))
				return true;
		
		return false;
	}
	
	public boolean containsPermission(Permission permission) throws PssInternalException 
	{		
		for (Role role : m_rolesList.values())
			if (role.containsPermission(permission))
				return true;
		
		return false;
	}	
	
	/**
	 * Any single role granting the permission is enough. On denial, the full role dump is built
	 * and logged only when FINE logging is enabled, because building it walks every role's
	 * permissions and resources. With mandatory set, the denial then throws.
	 */
	public boolean checkPermission(Permission permission, Resource<?> resource, boolean mandatory, boolean checkPartial) throws PssInternalException
	{
		Collection<Role> roles = getRolesForPermissionsCheck(resource);
		for (Role role : roles)
			if (role.checkPermission(permission, resource, checkPartial))
				return true;
		
		if (RolesLogger.getLogger().isLoggerLevelEnabled(Level.FINE))
			RolesLogger.getLogger().fine("user with id : " + m_userId + " doesn't have permission '" + permission.getKey().toString() + "' on resource '" + resource.getDescription() + "'\n\n" + "User permissions are : \n\n" + toStringPermissionsAndResources());
		
		if (mandatory)
			throw new InfraException(17859, "you do not have permission to perform this operation.");
		
		return false;
	}
	
	private Collection<Role> getRolesForPermissionsCheck(Resource<?> resource) throws PssInternalException
	{
		// By default every role held is consulted.
		Collection<Role> roles = m_rolesList.values(); 
		
		// the technology resource "IN" is checked only against technology-scoped roles
		if (resource.equals(ResourcesFactory.produce("TECHNOLOGY", "IN"))) 
			roles = getListByScope(ResourcesFactory.produce("TECHNOLOGY")); 
		
		return roles;
	}
	
	/**
	 * Builds a readable listing of each role with its permissions and resources, separated by star
	 * lines, for the FINE denial log.
	 */
	private String toStringPermissionsAndResources() throws PssInternalException
	{
		String rolesAndPermissions = "User roles are : \n\n";
		
		for (Role role : m_rolesList.values())
		{
			rolesAndPermissions += "role : " + role.toString() + "\n\n";
			rolesAndPermissions += "role permissions : \n";
			
			for (Permission permission : role.getPermissions())
				rolesAndPermissions += permission.toString() + "\n";
			
			rolesAndPermissions += "\n";
			rolesAndPermissions += "role resources : \n";
			
			for (Resource<?> resource : role.getResources())
				rolesAndPermissions += resource.getDescription() + "\n";
			
			rolesAndPermissions += "\n" + "*********************************" + "\n\n";
		}
			
		
		return rolesAndPermissions;
				
	}
	
	/**
	 * True only if a single role covers all descendants; coverage is not combined across roles.
	 */
	public boolean allDescendantsPermitted(Resource<?> resource, Permission permission) throws PssInternalException 
	{
		for (Role role : m_rolesList.values())
			if (role.allDescendantsPermitted(permission, resource))
				return true;
		
		return false;
	}	
	
	/**
	 * Any role allowing delegation grants it. With mandatory set, a refusal throws with the
	 * permission key and the context resource description as parameters.
	 */
	public boolean checkDelegation(Permission permission, PermissionResourceContext context, boolean mandatory) throws PssInternalException
	{
		for (Role role : m_rolesList.values())
			if (role.checkDelegation(permission, context))
				return true;
		
		if (mandatory)
		{
			String description = context.getResource().getDescription();					
			InfraException e = new InfraException(null, "forbidden delegation. you do not have permissions to delegate '" + permission.getKey().toString() + "' on " + description);
			e.setErrorNumber(17873);
			e.setParameter("permission", permission.getKey().toString());
			e.setParameter("resource", description);
			throw e;
		}
		
		return false;
				
	}
	
	public Element getPermissionsSummary() throws PssInternalException
	{
		Element rolesPermissions = new Element("roles-permissions-summary");
		
		for (Role role : m_rolesList.values())
			rolesPermissions.addContent(role.getPermissionsSummaryXml());

		return rolesPermissions;
	}

	/**
	 * Union of all roles' proxies; a proxy shared by several roles appears once, according to
	 * DbProxy equality.
	 */
	public HashSet<DbProxy> getRolesProxies() throws PssInternalException 
	{
		HashSet<DbProxy> proxies = new HashSet<DbProxy>();
		for (Role role : m_rolesList.values())
			proxies.addAll(role.getProxies());
		return proxies;
	}

	/**
	 * Unlike checkPermission, it never logs or throws on denial; callers such as User's proxy
	 * checks decide whether to throw.
	 */
	public boolean checkPermissionByContext(Permission permission, PermissionResourceContext context) throws PssInternalException
	{
		Collection<Role> roles = getRolesForPermissionsCheck(context.getResource());
		for (Role role : roles)
			if (role.checkPermission(permission, context))
				return true;

		return false;
	}
	
	/**
	 * Keeps only roles whose scope type is exactly resourceType.
	 */
	public LinkedList<Role> getListByScope(ResourceType resourceType) throws PssInternalException
	{
		LinkedList<Role> roles = new LinkedList<Role>();
		for (Role role : m_rolesList.values())
			if (role.getResourceType().equals(resourceType))
				roles.add(role);
		return roles;
	}
		
	
	
	/**
	 * Keeps roles scoped at resourceType or at any type that equalsOrHigher reports as higher.
	 */
	public LinkedList<Role> getListByScopeIncludingHigher(ResourceType resourceType) throws PssInternalException
	{
		LinkedList<Role> roles = new LinkedList<Role>();
		for (Role role : m_rolesList.values())
			if (role.getResourceType().equalsOrHigher(resourceType))
				roles.add(role);
		return roles;
	}

	
	
}
