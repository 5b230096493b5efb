/*
 * Holds a user row keyed by an integer id, with a name and a password. The name-and-password
 * constructor takes its id from getNewId() and starts in add mode; the row constructor and the id
 * constructor wrap existing data. Lookups by id go through loadObjectFromDb. loadByName first
 * resolves the id with the GetIdByName query and then builds an instance around it. Getters and
 * setters call load() first.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Database user.
 */
public class DbUser extends DatabaseObjectKeyInteger
{

	private static final String QUERIES_FILE = "in_db_user.xml";

	/** the field name of the id */
	public static final String ID = "USER_ID";

	private static final String NAME = "USER_NAME";
	private static final String PASSWORD = "USER_PASSWORD";

	private String m_name;
	private String m_password;

	public DbUser(int id, boolean addMode)
	{
		super(id, addMode);
	}

	public DbUser(String name, String password)
		throws PssInternalException
	{
		super(getNewId(), true);

		m_name = name;
		m_password = password;
	}

	public DbUser(HashMap<String, String> row)
		throws PssInternalException
	{
		super(row, "");
	}

	/**
	 * @see DatabaseObjectKeyInteger#getIdField()
	 */
	protected String getIdField()
	{
	    return ID;
	}

	/**
	 * @see DatabaseObject#fillObjectProperties(Parameters, boolean)
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
      throws PssInternalException
	{
		properties.setParameter(NAME, m_name);
		properties.setParameter(PASSWORD, m_password);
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
		m_name = dbResult.get(NAME);
		m_password = dbResult.get(PASSWORD);

		return true;
	}

	public String getName() throws PssInternalException
	{
		load();
		return m_name;
	}

	public void setName(String name) throws PssInternalException
	{
		load();
		m_name = name;
	}

	public String getPassword() throws PssInternalException
	{
		load();
		return m_password;
	}

	public void setPassword(String password) throws PssInternalException
	{
		load();
		m_password = password;
	}

	public static DbUser loadById(String userId, boolean mandatory)
		throws PssInternalException
	{
		// Integer.parseInt throws NumberFormatException for a non-numeric id string.
		return loadById(Integer.parseInt(userId), mandatory);
	}

	public static DbUser loadById(int userId, boolean mandatory)
		throws PssInternalException
	{
		DbUser dbUser = new DbUser(userId, false);
		return (DbUser)dbUser.loadObjectFromDb(mandatory);
	}

	public static DbUser loadByName(String name, boolean mandatory)
		throws PssInternalException
	{
		Integer id = findIdByName(name);

		// When the name is not found, mandatory callers get a DatabaseException that names the
		// user, and other callers get null.
		if (id == null)
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "user '"+name+"' not found in INFRA DB");
			}
			else
			{
				return null;
			}
		}

		// Built from the id alone, unlike loadById, which calls loadObjectFromDb; the instance
		// holds only the id until a getter or setter calls load().
		return new DbUser(id.intValue(), false);
	}

	private static Integer findIdByName(String name)
		throws PssInternalException
	{
		try
		{
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter(DbUser.NAME, name);

			I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
			// Only the first returned row is used, so if several users share a name, the first
			// row's id wins; no row at all gives null.
			if (!query.skipToNextRow())
			{
				return null;
			}

			String id = query.getCurrentRowColumnValue(DbUser.ID);

			// The id text becomes an Integer; non-numeric text throws NumberFormatException.
			return new Integer(id);
		}
		catch (RetrieverException retrieverException)
		{
			// The RetrieverException is passed to a DatabaseException along with a message naming
			// the user being looked up.
			throw new DatabaseException(retrieverException, "error loading user by name '" + name + "'");
		}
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
