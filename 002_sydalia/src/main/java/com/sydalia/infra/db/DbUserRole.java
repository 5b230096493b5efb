/*
 * Links a user to a role, keyed as "userId-roleId" and stored as the two id columns. An instance
 * comes from a user and role pair, or from a result row that also carries the user and role
 * columns. When data is loaded, loadObject recreates both objects in non-add mode from their
 * parsed ids. addFieldsForComplexId reuses fillObjectProperties, so key lookups send both ids. The
 * static load fetches the user and the role first and only then queries the link.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Database user role.
 */
public class DbUserRole extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_user_role.xml";

	private static String USER_ID = "USER_ROLE_USER_ID";
	public static String ROLE_ID = "USER_ROLE_ROLE_ID";

	private DbUser m_user;
	private DbRole m_role;

	public DbUserRole(String id, boolean addMode)
	{
		super(id, addMode);
	}

	public DbUserRole(DbUser user, DbRole role, boolean addMode)
		throws PssInternalException
	{
		super(user.getId() + "-" + role.getId(), addMode);

		m_user = user;
		m_role = role;
	}

	public DbUserRole(HashMap<String, String> row)
		throws PssInternalException
	{
		super(row, "");

		// The same row yields both the user and the role, and the key is then reset from their
		// ids: user 5 and role 2 give "5-2".
		m_user = new DbUser(row);
		m_role = new DbRole(row);

		setKey(m_user.getId() + "-" + m_role.getId());
	}

	/**
	 * @see DatabaseObject#addFieldsForComplexId(Parameters)
	 */
	protected void addFieldsForComplexId(Parameters queryParameters)
		throws PssInternalException
	{
		fillObjectProperties(queryParameters, true);
	}

	/**
	 * @see DatabaseObject#fillObjectProperties(Parameters, boolean)
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
      throws PssInternalException
	{
		properties.setParameter(USER_ID, m_user.getId());
		properties.setParameter(ROLE_ID, m_role.getId());
	}

	/**
	 * @see DatabaseObject#getQueriesFile()
	 */
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	/**
	 * @see DatabaseObject#isUpdatable()
	 */
	protected boolean isUpdatable()
	{
		return true;
	}

	/**
	 * @see DatabaseObject#loadObject(HashMap, UpdateVersion)
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
		throws PssInternalException
	{
		String userId = dbResult.get(USER_ID);
		// Only the ids are set on the recreated user and role; nothing else about them is read
		// from this row.
		m_user = new DbUser(Integer.parseInt(userId), false);

		String roleId = dbResult.get(ROLE_ID);
		m_role = new DbRole(Integer.parseInt(roleId), false);

		return true;
	}

	public DbUser getUser() throws PssInternalException
	{
		load();
		return m_user;
	}

	public DbRole getRole() throws PssInternalException
	{
		load();
		return m_role;
	}

	public static DbUserRole load(int userId, int roleId, boolean mandatory)
		throws PssInternalException
	{
		DbUser user = DbUser.loadById(userId, mandatory);
		DbRole role = DbRole.loadById(roleId, mandatory);

		// With mandatory false, a missing user or role returns null here, before any query on the
		// link row.
		if (user == null || role == null)
		{
			return null;
		}
		
		DbUserRole userRole = new DbUserRole(user, role, false);
		return (DbUserRole)userRole.loadObjectFromDb(mandatory);
	}

	public static DbUserRole load(String userId, String roleId, boolean mandatory)
		throws PssInternalException
	{
		// Both strings must be numeric, or Integer.parseInt throws NumberFormatException.
		return load(Integer.parseInt(userId), Integer.parseInt(roleId), mandatory);
	}

	/**
	 * Clean all deleted rows.
	 *
	 * @throws PssInternalException
	 */
	public static void cleanDeleted()
		throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

}
