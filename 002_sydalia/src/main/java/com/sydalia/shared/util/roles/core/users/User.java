/*
 * Represents one account (its name, its encrypted password and a UserRoles set) and answers
 * permission questions by delegating to that set. Most checks come in pairs: a has... method
 * returns false on denial, while the matching verify... method passes mandatory=true so the same
 * denial throws an InfraException instead. Complete checks also walk the resource's descendants.
 * Proxy checks first require the proxy to belong to one of the user's roles, then evaluate a
 * context built for that proxy. Persistence goes through DbUser: add() inserts the row and then
 * links roles once the id exists, update() rewrites the row and replaces the links, and delete()
 * removes the links before the row.
 */
package com.sydalia.shared.util.roles.core.users;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class User {

	public static final String ADMIN_USER_NAME = "admin";
	public static final String ADMIN_FIRST_PASSWORD = "admin";
	public static final int NEW_USER_NO_ID = -1;
	public static final String STARTUP_ENV_ID_ALL = "*";
	
	public static final String USER_ID_PARAMETER = "user-id";
	public static final String USER_NAME_PARAMETER = "user-name";
	public static final String PASSWORD_PARAMETER = "password";
			
	/**
	 * Stays null for a user built from name, password and roles until add() stores it; delete()
	 * and update() need it set.
	 */
	private Integer m_userId = null;
	private String m_userName;
	private String m_userPasswordEncrypted;
	private UserRoles m_userRoles;
	
	/**
	 * Builds a user that is not yet stored. The name is lowercased so it compares equal to
	 * ADMIN_USER_NAME regardless of input case, and the given roles are only written to the
	 * database by add().
	 */
	public User(String userName, String userEncryptedPassword, UserRoles userRoles) throws PssInternalException
	{
		m_userName = EnhancedString.lower(userName);
		m_userPasswordEncrypted = userEncryptedPassword;
		m_userRoles = userRoles;
	}
	
	/**
	 * Builds a user from a stored row. The name is kept as stored, not lowercased, and the roles
	 * are read from the database by this id through the UserRoles(int) constructor.
	 */
	public User(DbUser dbUser) throws PssInternalException
	{
		m_userId = dbUser.getId();
		m_userName = dbUser.getName();
		m_userPasswordEncrypted = dbUser.getPassword();
		m_userRoles = new UserRoles(m_userId);
	}
	
	public boolean isI3Manager() throws PssInternalException 
	{	
		// True when any of the user's roles answers isName for this exact name.
		return m_userRoles.existsByName("Precise Manager");
		
	}
	
	public boolean hasPermissionOnAnyResource(Permission permission) throws PssInternalException
	{
		return m_userRoles.containsPermission(permission);				
	}
	
	/**
	 * Single funnel for resource checks. With mandatory set, UserRoles.checkPermission throws on
	 * denial rather than returning false; checkPartial is passed to every role's check.
	 */
	private boolean checkPermission(Permission permission, Resource<?> resource, boolean mandatory, boolean checkPartial) throws PssInternalException 
	{
		return m_userRoles.checkPermission(permission, resource, mandatory, checkPartial);
	}
	
	public boolean hasPermission(Permission permission, Resource<?> resource) throws PssInternalException
	{
		return checkPermission(permission, resource, false, false);	
	}
	
	public boolean hasPermission(Resource<?> resource, Permission...permission) throws PssInternalException
	{
		return checkPermission(resource, false, permission);
	}
	
	public boolean verifyPermission(Resource<?> resource, Permission...permission) throws PssInternalException
	{
		return checkPermission(resource, true, permission);
	}
	
	/**
	 * Every permission must pass and the loop stops at the first one denied. With mandatory set,
	 * that denial throws, so later permissions are never checked. An empty permission list returns
	 * true.
	 */
	public boolean checkPermission(Resource<?> resource, boolean mandatory, Permission...permissions) throws PssInternalException
	{
		for (Permission permission : permissions)
			if (!checkPermission(permission, resource, mandatory, false))
				return false;
		
		return true;
	}
	
	public boolean verifyPermission(Permission permission, Resource<?> resource) throws PssInternalException
	{			
		return checkPermission(permission, resource, true, false);	
	}
	
	
	/**
	 * Complete permission means permitted on the resource and on its whole subtree. For example, a
	 * resource with children A and B is granted only if the resource, A and B (and their own
	 * children) all pass. With mandatory set, the first denied node in the walk throws.
	 */
	private boolean checkCompletePermission(Permission permission, Resource<?> resource, boolean mandatory) throws PssInternalException
	{			
		boolean permittedOnResource = checkPermission(permission, resource, mandatory, false);
		
		if (!permittedOnResource)
			return false;
		
		// If one role already grants the permission over every descendant, the per-child walk is
		// skipped.
		if (allDescendantsPermitted(resource, permission))
			return true;
			
		LinkedList<Resource<?>> directDescendantResources = resource.getDirectDescendantResources();
		
		// A null list is taken as a leaf, so a permitted resource with no children counts as
		// complete.
		if (directDescendantResources == null)
			return true;
		
		for (Resource<?> directDescendantResource : directDescendantResources)
			if (!checkCompletePermission(permission, directDescendantResource, mandatory))
				return false;
			
		return true;
	}
	
	private boolean allDescendantsPermitted(Resource<?> resource,
			Permission permission) throws PssInternalException {
		return m_userRoles.allDescendantsPermitted(resource, permission);
	}

	/**
	 * All listed permissions must be complete on the resource. An empty list returns true.
	 */
	private boolean checkCompletePermission(Resource<?> resource, boolean mandatory, Permission... permissions) throws PssInternalException 
	{
		for (Permission permission : permissions)
			if (!checkCompletePermission(permission, resource, mandatory))
				return false;
		
		return true;
	}
	
	public boolean hasCompletePermission(Resource<?> resource, Permission...permission) throws PssInternalException
	{
		return checkCompletePermission(resource, false, permission);
	}
	
	public boolean verifyCompletePermission(Resource<?> resource, Permission...permission) throws PssInternalException
	{
		return checkCompletePermission(resource, true, permission);
	}
	
	public boolean hasCompletePermission(Permission permission, Resource<?> resource) throws PssInternalException
	{
		return checkCompletePermission(permission, resource, false);
	}
	
	public boolean verifyCompletePermission(Permission permission, Resource<?> resource) throws PssInternalException
	{
		return checkCompletePermission(permission, resource, true);
	}
	
	public LinkedList<Resource<?>> getPermittedResources(Permission permission, ResourceType resourceType) throws PssInternalException
	{
		return getPermittedResources(permission, resourceType, false);
	}
	
	public LinkedList<Resource<?>> getCompletePermittedResources(Permission permission, ResourceType resourceType) throws PssInternalException
	{
		return getPermittedResources(permission, resourceType, true);
	}

	/**
	 * Scans every resource of the type in getResources() order and keeps those that pass. Both
	 * checks are non-mandatory, so a denied resource is skipped rather than raising an exception.
	 * Exactly one of the two ifs can be true for a given checkComplete value, so no resource is
	 * added twice.
	 */
	private LinkedList<Resource<?>> getPermittedResources(Permission permission, ResourceType resourceType, boolean checkComplete) throws PssInternalException 
	{
		LinkedList<Resource<?>> permittedResources = new LinkedList<Resource<?>>();
		
		for (Resource<?> resource : resourceType.getResources())
		{
			if (!checkComplete && hasPermission(permission, resource))
				permittedResources.add(resource);
				
			if (checkComplete && hasCompletePermission(permission, resource))
				permittedResources.add(resource);		
		}
			
		return permittedResources;
	}
	
	public Integer getKey() 
	{
		return m_userId;
	}
	
	public String getName()
	{
		return this.m_userName;
	}

	/**
	 * The admin account is refused outright. Role links go first, then the row. If the row is
	 * already gone, the method returns quietly after the links have been removed. Needs a non-null
	 * id, so only loaded or added users can be deleted.
	 */
	public void delete() throws PssInternalException 
	{
		if (adminUser())
			throw new InfraException(
					17819,
					"this user cannot be deleted, permission denied");
		
		m_userRoles.deleteConnectionsFromDb();
		

		DbUser dbUser = DbUser.loadById(m_userId, false);
		
		if (dbUser == null)
			return;
		
		dbUser.delete();
		
	}

	/**
	 * Case-sensitive match against "admin". Users built from a name are already lowercased, but a
	 * name loaded from DbUser is compared exactly as stored.
	 */
	public boolean adminUser()
	{		
		if(m_userName == null)
			return false;
		return m_userName.equals(ADMIN_USER_NAME);		
	}
	
	/**
	 * Unlike adminUser(), this comparison ignores case. A null argument gives false.
	 */
	public boolean name(String userName)
	{
		if(userName == null)
			return false;
		return m_userName.equalsIgnoreCase(userName);
	}

	public boolean hasRole(Role role)
	{	
		return m_userRoles.exists(role);
	}
	
	/**
	 * Compares decrypted plaintexts rather than the stored strings, so two different encrypted
	 * forms of the same password still match. With mustMatch set, a mismatch throws an
	 * InfraException carrying the user name instead of returning false.
	 */
	public boolean password(String passwordEncrypted, boolean mustMatch) throws PssInternalException
	{
		String decryptedPassword = new I3Encrypt().decrypt(passwordEncrypted);
		String thisDecryptedPassword = new I3Encrypt().decrypt(m_userPasswordEncrypted);
		
		if(thisDecryptedPassword.equals(decryptedPassword))
			return true;
		
		if (mustMatch)
		{
			InfraException e = new InfraException(17817, "invalid password");
			e.setParameter(USER_NAME_PARAMETER, m_userName);
			throw e;
		}
		
		return false;			
	}
	
	public String getPassword()
	{
		return m_userPasswordEncrypted;
	}
	
	/**
	 * Resolution goes through the Users singleton. The String overload below parses first, so
	 * non-numeric text throws NumberFormatException before any lookup.
	 */
	public static User loadById(int userId) throws PssInternalException
	{
		return Users.getInstance().loadUserById(userId);
	}
	
	@Deprecated
	public static User loadById(String userId) throws PssInternalException
	{
		return loadById(Integer.parseInt(userId));
	}
	
	
	public static User loadByName(String userName) throws PssInternalException
	{
		return Users.loadUserByName(userName, true);	
	}
	
	/**
	 * Throws through checkDelegation when no role allows delegating this permission in this
	 * context.
	 */
	public void verifyDelegation(Permission permission, PermissionResourceContext context) throws PssInternalException
	{
		m_userRoles.checkDelegation(permission, context, true);
	}

	/**
	 * Produces a user-permissions-summary element carrying the user-name attribute and wrapping
	 * one roles-permissions-summary child, which has one entry per role.
	 */
	public Element getPermissionsSummaryXml() throws PssInternalException 
	{
		Element userPermissionsSummary = new Element("user-permissions-summary").setAttribute("user-name", m_userName);
		userPermissionsSummary.addContent(m_userRoles.getPermissionsSummary());
		return userPermissionsSummary;
	}

	/**
	 * The name is validated before anything is written. The id only exists after user.add(), and
	 * the role links are committed after it because each DbUserRole row is built from the user
	 * loaded by that id.
	 */
	public void add() throws PssInternalException {
		
		DbField.isValidDbTextField(m_userName, true, Users.getValidChars());
		
		DbUser user = new DbUser(m_userName, m_userPasswordEncrypted);
		
		user.add();
		
		m_userId = user.getId();
		
		m_userRoles.setUserAndCommit(this);
	}

	/**
	 * The admin account cannot be renamed. The new name is neither lowercased nor validated here,
	 * and it changes only this object until update() is called.
	 */
	public void setName(String userNewName) throws PssInternalException 
	{
		
		if (adminUser())
			throw new InfraException(null, m_userName + " cannot be modified");
			
		m_userName = userNewName;
	}

	public void setPasswordEncrypted(String userEncryptedPassword) 
	{
		
		m_userPasswordEncrypted = userEncryptedPassword;
		
	}

	/**
	 * For admin, only a non-empty role set is rejected, so an empty set passes the guard.
	 * Otherwise associate=true adds the roles to the in-memory set and false removes them; nothing
	 * reaches the database until update().
	 */
	public void updateRoles(UserRoles userRoles, boolean associate) throws PssInternalException 
	{
		if (adminUser() && !userRoles.getList().isEmpty())
		{
			InfraException e = new InfraException(null, "admin roles cannot be modified");
			e.setErrorNumber(17881);
			e.setParameter(User.USER_NAME_PARAMETER, User.ADMIN_USER_NAME);
			throw e;	
		}
		else if (associate)
			m_userRoles.addToList(userRoles);
		else 
			m_userRoles.deleteFromList(userRoles);		
	}
	
	/**
	 * Writes the current name and password to the stored row, then replaces every role link.
	 * setUserAndUpdate deletes all existing links before inserting the current set.
	 */
	public void update() throws PssInternalException {
		
		DbUser user = DbUser.loadById(m_userId, true);
		
		user.setName(m_userName);
		user.setPassword(m_userPasswordEncrypted);
		
		user.update();
		
		m_userRoles.setUserAndUpdate(this);
		
	}

	public HashSet<DbProxy> getProxies() throws PssInternalException {
		
		return m_userRoles.getRolesProxies();
	}

	public UserRoles getUserRoles() {		
		return m_userRoles;
	}

	/**
	 * The proxy must belong to one of the user's roles. After that, the permission is checked on
	 * any resource, not on resources tied to that proxy.
	 */
	public boolean hasPermissionOnAnyResourceSpecificProxy(Permission permission, int proxyId) throws PssInternalException {
					
		HashSet<DbProxy> proxies = getProxies(); // proxies of all the user's roles
		
		if (!proxies.contains(DbProxy.loadById(proxyId, true)))
			return false;
		
		return hasPermissionOnAnyResource(permission);
	}
	
	public boolean hasPermissionOnI3TechnologySpecificProxy(Permission permission, int proxyId) throws PssInternalException
	{
		// Maps proxyId to its ResourceProxy and then to the underlying DbProxy, which the shared
		// check compares against the role proxies.
		ResourceTechnology i3TechnologyResource = (ResourceTechnology) ResourceTypeTechnology.getInstance().getResourceById("IN");
		return checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, 
				((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), false);
	}
	
	public void verifyPermissionOnI3TechnologySpecificProxy(Permission permission, int proxyId) throws PssInternalException
	{
		ResourceTechnology i3TechnologyResource = (ResourceTechnology) ResourceTypeTechnology.getInstance().getResourceById("IN");
		checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, 
				((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), true);
	}
	
	public boolean hasPermissionOnTechnologySpecificProxy(Permission permission, ResourceTechnology resourceTechnology, int proxyId)
	throws PssInternalException
	{
		return checkPermissionOnTechnologySpecificProxy(permission, resourceTechnology, 
				((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), false);
	}
	
	public boolean verifyPermissionOnTechnologySpecificProxy(Permission permission, ResourceTechnology resourceTechnology, int proxyId)
	throws PssInternalException
	{
		return checkPermissionOnTechnologySpecificProxy(permission, resourceTechnology, 
				((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), true);
	}

	/**
	 * When the proxy is not among the user's role proxies, no context is evaluated and the result
	 * is false. Otherwise a full context is built for the proxy resource and narrowed to the
	 * technology key before the roles judge it. Either denial path throws when mandatory is set.
	 */
	private boolean checkPermissionOnTechnologySpecificProxy(Permission permission, ResourceTechnology resourceTechnology, DbProxy proxy, boolean mandatory) 
	throws PssInternalException 
	{
		HashSet<DbProxy> proxies = getProxies();
		
		boolean continueChecking = true;
		boolean permitted = false;	
		
		if (!proxies.contains(proxy))
			continueChecking = false;	
		
		if (continueChecking)
		{
			ResourceProxy proxyResource = ((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxy.getId()));
			PermissionResourceContext context = PermissionResourceContext.buildFullContextForResource(proxyResource);
			context.setTechnologyContext(resourceTechnology.getKeyValue());
			permitted = m_userRoles.checkPermissionByContext(permission, context);
		}
		
		if (!permitted && mandatory)		
			throw new InfraException(17859, "you do not have permission to perform this operation.");
		
		return permitted;
	}
	
	/**
	 * Requires the permission on every proxy returned by DbProxies.loadAll. With mandatory set,
	 * the first denied proxy throws. With no proxies at all, the result is true.
	 */
	private boolean checkPermissionOnI3TechnologyAllProxies(Permission permission, boolean mandatory) throws PssInternalException
	{
		ResourceTechnology i3TechnologyResource = (ResourceTechnology) ResourceTypeTechnology.getInstance().getResourceById("IN");
		
		for (DbProxy proxy : DbProxies.loadAll(false))
		{
			if (!checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, proxy, mandatory))
				return false;
		}
		
		return true;
	}
	
	public boolean hasPermissionOnI3TechnologyAllProxies(Permission permission) throws PssInternalException
	{
		return checkPermissionOnI3TechnologyAllProxies(permission, false);
	}
	
	public void verifyPermissionOnI3TechnologyAllProxies(Permission permission) throws PssInternalException
	{
		checkPermissionOnI3TechnologyAllProxies(permission, true);
	}

	/**
	 * Each proxy is checked non-mandatorily, so one denial does not abort the search, and the
	 * first grant returns true. The exception is raised only after every proxy has been refused.
	 * With no proxies, the result is false, or an exception when mandatory is set.
	 */
	private boolean checkPermissionOnI3TechnologyAnyProxy(Permission permission, boolean mandatory) throws PssInternalException
	{
		ResourceTechnology i3TechnologyResource = (ResourceTechnology) ResourceTypeTechnology.getInstance().getResourceById("IN");
		
		for (DbProxy proxy : DbProxies.loadAll(false))
			if (checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, proxy, false))
				return true;
		
		if (mandatory)
			throw new InfraException(17859, "you do not have permission to perform this operation.");
		
		return false;
	}
	
	public boolean hasPermissionOnI3TechnologyAnyProxy(Permission permission) throws PssInternalException
	{
		return checkPermissionOnI3TechnologyAnyProxy(permission, false);
	}
	
	public void verifyPermissionOnI3TechnologyAnyProxy(Permission permission) throws PssInternalException
	{
		checkPermissionOnI3TechnologyAnyProxy(permission, true);
	}

	/**
	 * Same as hasPermission but with checkPartial set for each role.
	 */
	public boolean hasPartialPermission(Permission permission, Resource<?> resource) throws PssInternalException
	{		
		return checkPermission(permission, resource, false, true);				
	}
	
	/**
	 * Looks only at role scope, not at specific resources: any role whose scope type equals or is
	 * higher than resourceType and that lists the permission grants it.
	 */
	public boolean hasPermissionByType(Permission permission, ResourceType resourceType) throws PssInternalException
	{
		LinkedList<Role> roles = m_userRoles.getListByScopeIncludingHigher(resourceType);
		for (Role role : roles)
			if (role.containsPermission(permission))
				return true;
		
		return false;
		
	}
	
}
