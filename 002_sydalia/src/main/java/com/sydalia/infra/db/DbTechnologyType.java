/*
 * Holds one technology type row keyed by its code, carrying only an integer order; isUpdatable
 * returns false for it. fillObjectProperties writes the order under TECHNOLOGY_TYPE_ORDER, and
 * loadObject parses it back. getOrder calls load() before it returns the order. loadByCode builds
 * a non-add instance and returns the loadObjectFromDb result cast to this type.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Software technology type.
 */
public class DbTechnologyType extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_technology_type_new.xml";

	private static final String ID = "TECHNOLOGY_TYPE_ID";
	private static final String ORDER = "TECHNOLOGY_TYPE_ORDER";

	private int m_order;

	public DbTechnologyType(String code, boolean addMode)
	{
		super(code, addMode);
	}

	public DbTechnologyType(HashMap<String, String> row)
		throws PssInternalException
	{
		super(row, "");
	}

	/**
	 * @see DatabaseObject#getQueriesFile()
	 */
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	/**
	 * @see DatabaseObjectKeyString#getIdField()
	 */
	protected String getIdField()
	{
	    return ID;
	}

	/**
	 * @see DatabaseObject#isUpdatable()
	 */
	protected boolean isUpdatable()
	{
		return false;
	}

	/**
	 * @see DatabaseObject#fillObjectProperties(Parameters, boolean)
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
		throws PssInternalException
	{
		properties.setParameter(ORDER, m_order);
	}

	/**
	 * @see DatabaseObject#loadObject(HashMap, UpdateVersion)
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
		throws PssInternalException
	{
		// Integer.parseInt throws NumberFormatException when the order column is absent or not
		// numeric, so each row read here needs a numeric order.
		m_order = Integer.parseInt(dbResult.get(ORDER));

		return true;
	}

	public static DbTechnologyType loadByCode(String code, boolean mandatory)
		throws PssInternalException
	{
		DbTechnologyType technologyType = new DbTechnologyType(code, false);
		return (DbTechnologyType)technologyType.loadObjectFromDb(mandatory);
	}

	public int getOrder()
	throws PssInternalException
	{
		load();
		return m_order;
	}

}
