package com.sydalia.shared.util.roles.core;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The users of the infra DB. Users loaded by id are kept, with their roles, until a change of
 * them or of one of their roles drops them; the acting user must be allowed to delegate the roles
 * that a change gives or takes.
 */
public class Users {
	/** Characters besides letters and digits that a user name may hold. */
	private static final char[] VALID_CHARS = { '_', '-', '.', '@', ' ' };

	/**
	 * A single instance, made on the first getInstance. Its map holds the kept users.
	 */
	private static Users m_instance = null;

	/**
	 * Kept users by id. Only loadUserById fills this map, so users loaded by name are never kept.
	 */
	private HashMap<Integer, User> m_users = new HashMap<Integer, User>();

	public static synchronized Users getInstance() {
		if (m_instance == null) {
			m_instance = new Users();
		}
		return m_instance;
	}

	public static char[] getValidChars() {
		// Returns a copy, so callers cannot change the allowed characters.
		return VALID_CHARS.clone();
	}

	/**
	 * @throws PssInternalException when no user has that id
	 */
	public synchronized User loadUserById(int userId) throws PssInternalException {
		User user = m_users.get(userId);
		if (user == null) {
			// Loaded as mandatory, so an unknown id throws and null is never kept.
			user = new User(DbUser.loadById(userId, true));
			m_users.put(userId, user);
		}
		return user;
	}

	/**
	 * @return the user of that name, or null when there is none and mandatory is false
	 */
	public static User loadUserByName(String userName, boolean mandatory) throws PssInternalException {
		DbUser dbUser = DbUser.loadByName(userName, mandatory);
		if (dbUser == null) {
			return null;
		}
		return new User(dbUser);
	}

	public synchronized void addNewUser(String userName, String passwordEncrypted, UserRoles userRoles, User loggedInUser) throws PssInternalException {
		// A name that is already taken is refused before delegation is checked.
		if (loadUserByName(userName, false) != null) {
			throw new InfraException(null, "user " + userName + " already exists");
		}
		// The acting user must be able to give every role of the new user.
		userRoles.verifyDelegation(loggedInUser);
		new User(userName, passwordEncrypted, userRoles).add();
	}

	public synchronized void deleteUser(int userId, User loggedInUser) throws PssInternalException {
		deleteUser(loadUserById(userId), loggedInUser);
	}

	public synchronized void deleteUser(String userName, User loggedInUser) throws PssInternalException {
		deleteUser(loadUserByName(userName, true), loggedInUser);
	}

	private void deleteUser(User user, User loggedInUser) throws PssInternalException {
		// The acting user must be able to take away every role the user holds.
		user.getUserRoles().verifyDelegation(loggedInUser);
		user.delete();
		// Dropped after the delete, so a later load by id reads the DB.
		m_users.remove(user.getKey());
	}

	/**
	 * Renames the user, sets the password when one is given and replaces the user's roles.
	 */
	public synchronized void updateUser(int userId, String userName, String passwordEncrypted, UserRoles userRoles, User loggedInUser) throws PssInternalException {
		User user = loadUserById(userId);
		// The old roles are copied before anything changes. The acting user must be able to
		// delegate both the roles taken away and the roles given, and both are checked before the
		// user is touched.
		UserRoles oldRoles = new UserRoles();
		oldRoles.addToList(user.getUserRoles());
		oldRoles.verifyDelegation(loggedInUser);
		userRoles.verifyDelegation(loggedInUser);
		// A null userName keeps the current name.
		if (userName != null && !user.name(userName)) {
			user.setName(userName);
		}
		if (passwordEncrypted != null) {
			user.setPasswordEncrypted(passwordEncrypted);
		}
		// The old roles are removed before the new ones are added, so a role that is in both lists
		// is present at the end.
		user.updateRoles(oldRoles, false);
		user.updateRoles(userRoles, true);
		// Dropped from the kept users, so the next load by id reads the stored change.
		m_users.remove(userId);
		user.update();
	}

	/**
	 * Updates the user of that name, as updateUser by id.
	 */
	public synchronized void updateUser(String oldUserName, String userName, String passwordEncrypted, UserRoles userRoles, User loggedInUser) throws PssInternalException {
		updateUser(loadUserByName(oldUserName, true).getKey(), userName, passwordEncrypted, userRoles, loggedInUser);
	}

	/**
	 * Users were added or changed outside the kept users (as by the command line): the kept users
	 * are dropped, so the Oracle and DB2 products' next load reads them from the infra DB.
	 */
	public synchronized void informOracleDb2OnChange(List<String> changedUserNames) {
		// All kept users are dropped whatever names are given.
		m_users.clear();
	}

	/**
	 * @throws PssInternalException when the old password does not match
	 */
	public synchronized void changePassword(User user, String passwordEncrypted, String newPasswordEncrypted) throws PssInternalException {
		// The old password must match before the new one is set.
		user.password(passwordEncrypted, true);
		user.setPasswordEncrypted(newPasswordEncrypted);
		m_users.remove(user.getKey());
		user.update();
	}

	/**
	 * The permissions of the role changed: when clearCache is set, the kept users that hold it
	 * are dropped, so their next load reads the new permissions.
	 */
	public synchronized void setPermissionChanged(Role role, boolean clearCache) {
		// With clearCache false nothing is dropped, and the kept users keep their old permissions.
		if (!clearCache) {
			return;
		}
		// Removal goes through the iterator, because removing from the map inside the loop would
		// throw ConcurrentModificationException.
		for (Iterator<User> users = m_users.values().iterator(); users.hasNext();) {
			if (users.next().hasRole(role)) {
				users.remove();
			}
		}
	}

	/**
	 * Takes the role from every user that holds it.
	 */
	public synchronized void deleteRoleUsersConnection(Role role, boolean clearCache) throws PssInternalException {
		// Kept users that hold the role are dropped before the stored links are deleted.
		setPermissionChanged(role, clearCache);
		for (DbUserRole userRole : DbUsersRoles.loadByRole(role.getKey())) {
			userRole.delete();
		}
	}

	/**
	 * @return whether a user holds this role and no other
	 */
	public synchronized boolean isLastRoleForAnyUser(Role role) throws PssInternalException {
		for (DbUserRole userRole : DbUsersRoles.loadByRole(role.getKey())) {
			// Each user's roles are reloaded from the DB, not taken from the kept users.
			if (new UserRoles(userRole.getUser().getId()).lastRole(role)) {
				return true;
			}
		}
		return false;
	}
}
