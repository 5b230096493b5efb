/*
 * Stores a row that pairs two integer ids, keyed by the string "first-second". The pair
 * constructor builds that key and keeps both ids. fillObjectProperties writes the ids under
 * FIRST_ID and SECOND_ID, and addFieldsForComplexId reuses it so that lookups by key send the same
 * two parameters. loadObject parses the ids back from a result row, and each getter calls load()
 * before it returns its id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Database specific dependency.
 */
public class DbSpecificDependency extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_specific_dependency.xml";

	/** the field name of the first id */
	public static final String FIRST = "FIRST_ID";
	/** the field name of the second id */
	public static final String SECOND = "SECOND_ID";

	private int m_first;
	private int m_second;

	public DbSpecificDependency(String id, boolean addMode)
	{
		super(id, addMode);
	}

	public DbSpecificDependency(HashMap<String, String> row)
		throws PssInternalException
	{
		super(row, "");
	}

	public DbSpecificDependency(int first, int second, boolean addMode)
	{
		// The key joins the two ids with a hyphen, so first 3 and second 7 give "3-7".
		super(first + "-" + second, addMode);

		m_first = first;
		m_second = second;

	}

	/**
	 * overriding DatabaseObject.addFieldsForComplexId for the case the id is not
	 * a single number
	 */
	protected void addFieldsForComplexId(Parameters queryParameters)
		throws PssInternalException
	{
		// The composite key is not sent as one value; the two id columns go in as separate query
		// parameters. fillObjectProperties ignores the isForDb flag here.
		fillObjectProperties(queryParameters, true);
	}

	/**
	 * @see DatabaseObject#fillObjectProperties(Parameters, boolean)
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
		throws PssInternalException
	{
		properties.setParameter(FIRST, m_first);
		properties.setParameter(SECOND, m_second);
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
		String first = dbResult.get(FIRST);
		// Integer.parseInt throws NumberFormatException if the column is missing or not numeric.
		m_first = Integer.parseInt(first);
		String second = dbResult.get(SECOND);
		m_second = Integer.parseInt(second);

		return true;
	}

	public int getFirstId()
		throws PssInternalException
	{
		load();
		return m_first;
	}

	public int getSecondId()
		throws PssInternalException
	{
		load();
		return m_second;
	}

	public static void cleanDeleted()
		throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

}
