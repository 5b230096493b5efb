package com.sydalia.infra.login.ldap;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.login.ldap.core.LdapDomain;
import com.sydalia.infra.login.ldap.core.LdapDomains;
import com.sydalia.infra.login.ldap.core.LdapGroup;
import com.sydalia.infra.login.ldap.core.LdapGroupsFactory;
import com.sydalia.infra.login.ldap.core.LdapUser;
import com.sydalia.infra.login.ldap.core.LdapUserGroup;
import com.sydalia.infra.login.ldap.core.LdapUsersFactory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Mirrors LDAP users, groups and group membership into I3 users, roles and user-role relations,
 * with LDAP as the source of truth: I3 entries missing from LDAP are deleted, missing ones are
 * added.
 */
public class LdapToI3SyncService {
	
	private static LdapToI3SyncService n_instance;
	private User m_adminUser;
	private boolean m_syncing = false;
	
	/**
	 * private as all public invocations are managed within the class
	 */
	private LdapToI3SyncService() {}
	
	/**
	 * Runs one sync on a fresh instance, bypassing the shared instance returned by getInstance.
	 */
	public static void main(String[] args) throws PssInternalException {
		new LdapToI3SyncService().syncNow();
	}

	/**
	 * returns the LDAP SYNC service instance
	 * @return the LDAP SYNC service instance
	 */
	public static synchronized LdapToI3SyncService getInstance() {
		if (n_instance == null) {
			n_instance = new LdapToI3SyncService();
		}
		return n_instance;
	}
	
	/**
	 * sync LDAP with I3, add new Groups, Delete Non existing Groups from I3.
	 * add new Users, Delete Non existing Users from I3
	 * Sync User Group membership
	 * @throws PssInternalException
	 */
	public void syncNow() throws PssInternalException {
		// Sync refuses to run unless LDAP management is enabled, so no I3 user or role is touched
		// when LDAP is off.
		if (! LDAPServices.isUsingLDAPManagment()) {
			throw new InfraException(null, "LDAP configuration in registry is turned off, check configuration in - /registry/products/infrastructure/login/ldap/");
		}
		
		try {
			// Marks the current thread as the main thread before any user or role is modified.
			MainThread.setMainThread(true);
			m_syncing = true;
			// Keys are the domain-qualified names, so entries from different domains only collide
			// when the full names match; on a collision the later domain overwrites the earlier
			// one.
			Map<String, LdapGroup> groupsList = new HashMap<String, LdapGroup>();
			Map<String, LdapUser> usersList = new HashMap<String, LdapUser>();
			
			// iterate over the domains
			LdapDomains domains = LdapDomains.loadAll();
			for (LdapDomain domain : domains.getList()) {
				LdapLogger.getLogger().finer(new StringBuffer().append("Handling domain ").append(domain.getDomainName()).append(" groups").toString());
				groupsList.putAll(LdapGroupsFactory.getGroupsApi().loadByDomain(domain).getMap());
				LdapLogger.getLogger().finer(new StringBuffer().append("Handling domain ").append(domain.getDomainName()).append(" users").toString());
				usersList.putAll(LdapUsersFactory.getUsersApi().loadByDomain(domain).getMap());
			}
			
			// verify LDAP max user and roles are not exceeded
			verifyMaxGroupsSize(groupsList);
			// Both limits are checked before anything is deleted, so an oversized LDAP result
			// aborts the sync with I3 unchanged.
			verifyMaxUsersSize(usersList);
			
			
			LdapLogger.getLogger().finer(new StringBuffer().append("LDAP Roles fetched - ").append(groupsList.size()).toString());
			LdapLogger.getLogger().finer(new StringBuffer().append("LDAP Users fetched - ").append(usersList.size()).toString());
			
			
			// Order matters: roles and users must exist in I3 before relations are added, since
			// relations whose role or user is missing are only logged and skipped.
			handleRoles(groupsList);
			handleUsers(usersList);
			insertUserGroupsToI3(groupsList);
			// isSyncing turns false before the cache is cleared; the finally block resets it again
			// on failure.
			m_syncing = false;
			
			// clear cache, clear personal instance (user was added to possibly existing roles) it will be reloaded when needed
			RolesCache.clearCache(false, true, null);
		}
		catch (Exception e) {
			LdapLogger.getLogger().fine(new StringBuffer().append("Error in LDAP Sync operation - ").append(e.getMessage()).toString(), e);
			// Every failure, including the limit checks, is rethrown wrapped, so callers see one
			// exception type.
			throw new InfraException(e, "Error in LDAP Sync operation");
		}
		finally {
			m_syncing = false;
		}
	}

	/**
	 * The count compared is after merging all domains into one map, so duplicate names count once.
	 */
	private void verifyMaxUsersSize(Map<String, LdapUser> usersList) throws PssInternalException {
		int maxUsers = QuickRegistry.getValueInt("/registry/products/infrastructure/login/ldap/max-users");
		if (usersList.size() > maxUsers) {
			throw new InfraException(null, new StringBuffer().append("LDAP sync exceeded the maximum number of users to import - found ")
					.append(usersList.size()).append(" expected ").append(maxUsers).toString());
		}
	}

	private void verifyMaxGroupsSize(Map<String, LdapGroup> groupsList) throws PssInternalException {
		int maxRoles = QuickRegistry.getValueInt("/registry/products/infrastructure/login/ldap/max-roles");
		if (groupsList.size() > maxRoles) {
			throw new InfraException(null, new StringBuffer().append("LDAP sync exceeded the maximum number of roles to import - found ")
					.append(groupsList.size()).append(" expected ").append(maxRoles).toString());
		}
	}

	private void handleUsers(Map<String, LdapUser> usersList)throws PssInternalException {
		LinkedList<DbUser> i3Users = DbUsers.loadAll();
		
		// remove i3 users that are not in ldap
		LinkedList<DbUser> i3DeletedUsers = new LinkedList<DbUser>();
		for (DbUser user : i3Users) {
			// The user named "admin" is always kept even when absent from LDAP, since it performs
			// every add and delete below.
			if (!usersList.containsKey(user.getName()) && (!user.getName().equals("admin"))) {
				Users.getInstance().deleteUser(user.getName(), getAdminUser());
				i3DeletedUsers.add(user);
				LdapLogger.getLogger().fine(new StringBuffer().append("User '").append(user.getName()).append("' was deleted from I3 since it was not found in LDAP").toString());
			}
		}
		// Deleted users are removed so the insert pass does not treat them as already present.
		i3Users.removeAll(i3DeletedUsers);

		// add user that are not in i3
		inserUsersToI3(usersList, i3Users);
	}

	/**
	 * Deletes I3 roles not in LDAP, except those whose canBeDeleted is false, then adds missing
	 * LDAP groups as roles.
	 */
	private void handleRoles(Map<String, LdapGroup> groupsList) throws PssInternalException {
		// search all i3 roles that are not found in ldap.
		// DELETE them if it is allowed
		LinkedList<Role> i3Roles = Roles.getInstance().getList();
		for (Role role : i3Roles) {
			if (!groupsList.containsKey(role.getName()) && role.canBeDeleted()) {
				Roles.getInstance().deleteRole(role.getName(), getAdminUser(), false);
				LdapLogger.getLogger().fine(new StringBuffer().append("Role ").append(role.getName()).append(" deleted from since it was not found in LDAP").toString());
			}
		}

		// add ldap group that are not found in i3
		insertGroupsToI3(groupsList);
	}

	/*
	 * Insert LDAP users that are missing in I3
	 */
	private void inserUsersToI3(Map<String, LdapUser> usersList, LinkedList<DbUser> i3Users) throws PssInternalException {	
		// add user that are not in i3
		for (LdapUser user : usersList.values()) {
			// check if user is found in i3
			String userName = user.getUserLoginId();
			boolean userExists = false;
			for(DbUser i3User : i3Users) {
				if(i3User.getName().equals(userName)) {
					userExists = true;
					break;
				}
			}
			
			if(!userExists) {
				try {
					// The initial password is the encrypted user name.
					Users.getInstance().addNewUser(userName, new I3Encrypt().encrypt(userName), new UserRoles(), getAdminUser());
					LdapLogger.getLogger().fine(new StringBuffer().append("User '").append(user.getUserLoginId()).append("' was added to I3").toString());
				}
				catch(PssInternalException e) {
					LdapLogger.getLogger().config(new StringBuffer().append("Error adding User '").append(user.getUserLoginId()).append("' to I3").toString(), e);
				}
			}
		}
	}
	
	/*
	 * Insert groups to I3 only
	 */
	private void insertGroupsToI3(Map<String, LdapGroup> groupsList) throws PssInternalException {
		for (LdapGroup group : groupsList.values()) {
			Role role = Roles.getInstance().getRoleByName(group.getGroupName(), false);
			if(role == null) {
				try {
					// New roles get type "TECHNOLOGY" and empty lists.
					Roles.getInstance().addNewRole(group.getGroupName(), "TECHNOLOGY", new LinkedList(), new LinkedList(), new LinkedList(), getAdminUser());
					LdapLogger.getLogger().fine(new StringBuffer().append("Role '").append(group.getGroupName()).append("' was added to I3").toString());
				}
				catch(PssInternalException e) {
					LdapLogger.getLogger().config(new StringBuffer().append("Error adding Role '").append(group.getGroupName()).append("' to I3").toString(), e);
				}
			}
		}
	}

	/**
	 * returns only ldap userGroups that are not empty
	 * @param groupsList - Ldap user groups
	 */
	private List<LdapUserGroup> getLdapUserGroups(Map<String, LdapGroup> groupsList) throws PssInternalException {
		List<LdapUserGroup> LdapUserGroups = new ArrayList<LdapUserGroup>();
		
		// collect the user groups of all ldap groups that have members
		for (LdapGroup group : groupsList.values()) {
			if(group.getUserGroups().size() == 0) {
				LdapLogger.getLogger().fine(new StringBuffer().append("Role '").append(group.getGroupName()).append("' was ignored since it has no members in LDAP").toString());
				continue;
			}
			
			LdapUserGroups.addAll(group.getUserGroups());
		}
		return LdapUserGroups;
	}

	/*
	 * search for UserRoles relations in I3 that were deleted from LDAP
	 * delete them unless it is 'admin' user
	 */
	private void deleteI3UserRolesNotInLdap( List<DbUserRole> i3UsersRoles, List<LdapUserGroup> LdapUserGroups) throws PssInternalException {
		for (DbUserRole i3UserRole : i3UsersRoles) {
			
			// search for i3 relation in ldap
			boolean found = false;
			LdapUserGroup foundUserRole = null;
			for (LdapUserGroup LdapUserGroup : LdapUserGroups) {
				if (i3UserRole.getRole().getName().equals(LdapUserGroup.getGroupName()) && i3UserRole.getUser().getName().equals(LdapUserGroup.getUserName())) {
					found = true;
					break;
				}
			}
			// delete relation unless it is ADMIN
			if (!found) {
				if (!i3UserRole.getUser().getName().equals(getAdminUser().getName())) {
					i3UserRole.delete();
				}
			}
			else {
				// remember which one already handled as to 'speed-up' the loop
				LdapUserGroups.remove(foundUserRole);
			}
		}
	}
	
	/**
	 * Deletes stale relations first, then adds each LDAP relation whose role and user both exist
	 * in I3.
	 */
	private void insertUserGroupsToI3(Map<String, LdapGroup> groupsList) throws PssInternalException {
		LinkedList<DbUser> i3Users = DbUsers.loadAll();
		List<DbUserRole> i3UsersRoles = DbUsersRoles.loadAll();
		List<LdapUserGroup> LdapUserGroups = getLdapUserGroups(groupsList);
		

		// remove i3 relations not in ldap
		deleteI3UserRolesNotInLdap(i3UsersRoles, LdapUserGroups);
		
		// add user-role relations (of ldap groups) that are not in i3
		for (LdapUserGroup ldapUserGroup : LdapUserGroups) {
			// check if role is found in i3
			Role role = Roles.getInstance().getRoleByName(ldapUserGroup.getGroupName(), false);
			
			if(role != null) {
				// check if user is found in i3
				DbUser user = getUserByName(i3Users, ldapUserGroup.getUserName());
				if(user == null) {
					LdapLogger.getLogger().fine(new StringBuffer().append("User '").append(ldapUserGroup.getUserName()).append("' was assosiated to group '").append(ldapUserGroup.getGroupName()).append("' in LDAP but was not found in I3").toString());
					continue;
				}
				
				try {
					// check if UserRole relation exists in i3
					boolean found = false;
					// A relation is matched by text of form userKey-roleKey, e.g. user key 7 and
					// role key 3 give "7-3", compared with the toString of each stored relation.
					String newUserRoleId = new StringBuffer().append(user.getKey()).append("-").append(role.getKey()).toString();
					for(DbUserRole userRole : i3UsersRoles) {
						String userRoleId = userRole.toString();
						if(userRoleId.equals(newUserRoleId)) {
							found = true;
							break;
						}
					}
					
					// if relation was not found in i3, then add it
					if(!found) {
						UserRoles userRoles = new UserRoles();
						userRoles.addToList(role);
						userRoles.setUserAndCommit(new User(user));
						LdapLogger.getLogger().fine(new StringBuffer().append("User-role '").append(user.getName()).append("'-'").append(role.getName()).append("' was added").toString());
					}					
				}
				catch(Exception e) {
					LdapLogger.getLogger().config("Error adding user-role relation", e);
				}
			}
			else {
				LdapLogger.getLogger().fine(new StringBuffer().append("Error adding user-role relation, Role '").append(ldapUserGroup.getGroupName()).append("' was not found in I3").toString());
			}
		}
	}
	
	/**
	 * Return the DbUser in i3 with equal name or null
	 * @throws PssInternalException
	 */
	private DbUser getUserByName(LinkedList<DbUser> i3Users, String userName) throws PssInternalException {
		for(DbUser user : i3Users) {
			if(user.getName().equals(userName)) return user; 
			
			// should we care about case? if not - then compare ignore case
			if (!LDAPServices.isUseCaseSensitive() && user.getName().equalsIgnoreCase(userName)) return user; 
			
		}
		return null;
	}
	
	/**
	 * Loaded once and cached for the life of the instance.
	 */
	private User getAdminUser() throws PssInternalException {
		if (m_adminUser == null) {
			m_adminUser = Users.loadUserByName("admin", false);
		}
		return m_adminUser;
	}

	/**
	 * Not synchronized and the field is not volatile.
	 */
	public boolean isSyncing() {
		return m_syncing;
	}
}
