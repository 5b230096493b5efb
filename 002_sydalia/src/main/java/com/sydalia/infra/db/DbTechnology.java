/*
 * Holds one technology row keyed by its code string, with a type, two display flags, an SPR
 * support flag, a deleted flag and a free-text I3 value. The flags are stored as indication
 * values: fillObjectProperties converts them with DbField.toIndication, and loadObject reads them
 * back with DbField.getIndication. The type is stored by its code in both directions. Every getter
 * and setter calls load() first. The static loadByCode overloads build a non-add instance from the
 * code and return the loadObjectFromDb result cast to this type; the String overload first turns
 * the code into a TechnologyCode through RegisteredProducts.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Database technology.
 */
public class DbTechnology extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_technology_new.xml";

	/** the field name of the id */
	public static final String ID = "TECHNOLOGY_ID";

	/**
	 * These column names serve as parameter keys when writing and as keys into the result row when
	 * reading.
	 */
	private static final String TYPE = "TECHNOLOGY_TYPE_CODE";
	private static final String SHOW_TO_USER = "TECHNOLOGY_SHOW_TO_USER";
	private static final String SHOW_IN_TREE = "TECHNOLOGY_SHOW_IN_TREE";
	private static final String I3_BASED = "TECHNOLOGY_I3_BASED";
	private static final String SPR_SUPPORT = "TECHNOLOGY_SPR_SUPPORT";
	private static final String DELETED = "TECHNOLOGY_DELETED";

	private DbTechnologyType m_type;
	private boolean m_showToUser;
	private boolean m_showInTree;
	private String m_i3Based;
	private boolean m_sprSupport;
	private boolean m_deleted;

	public DbTechnology(TechnologyCode technologyCode, boolean addMode)
	{
		// Only the code string of the TechnologyCode becomes the key.
		super(technologyCode.getCode(), addMode);
	}

	public DbTechnology(String code, boolean addMode)
	{
		super(code, addMode);
	}

	public DbTechnology(HashMap<String, String> row)
		throws PssInternalException
	{
		super(row, "");

		// The same row also carries the type columns, so the type object is built from it
		// directly.
		m_type = new DbTechnologyType(row);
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
		return true;
	}

	/**
	 * @see DatabaseObject#getQueriesFile()
	 */
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	/**
	 * @see DatabaseObject#fillObjectProperties(Parameters, boolean)
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
		throws PssInternalException
	{
		// Only the type's code is written, not its other fields.
		properties.setParameter(TYPE, m_type.getCode());
		properties.setParameter(SHOW_TO_USER, DbField.toIndication(m_showToUser));
		properties.setParameter(SHOW_IN_TREE, DbField.toIndication(m_showInTree));
		// Passed as the raw string, unlike the boolean flags, which go through indication
		// conversion.
		properties.setParameter(I3_BASED, m_i3Based);
		properties.setParameter(SPR_SUPPORT, DbField.toIndication(m_sprSupport));
		properties.setParameter(DELETED, DbField.toIndication(m_deleted));
	}

	/**
	 * @see DatabaseObject#loadObject(HashMap, UpdateVersion)
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
		throws PssInternalException
	{
		String type = dbResult.get(TYPE);
		// The type is recreated from its code in non-add mode; its own fields, such as order, are
		// not read from this row.
		m_type = new DbTechnologyType(type, false);
		String showToUser = dbResult.get(SHOW_TO_USER);
		m_showToUser = new DbField(showToUser).getIndication();
		String showInTree = dbResult.get(SHOW_IN_TREE);
		m_showInTree = new DbField(showInTree).getIndication();
		m_i3Based = dbResult.get(I3_BASED);
		String sprSupport = dbResult.get(SPR_SUPPORT);
		m_sprSupport = new DbField(sprSupport).getIndication();
		String deleted = dbResult.get(DELETED);
		m_deleted = new DbField(deleted).getIndication();

		return true;
	}

	public TechnologyCode getTechnologyCode()
		throws PssInternalException
	{
		// Built from getCode() without calling load(), so only the key is needed.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(getCode());
		return technologyCode;
	}

	public DbTechnologyType getType()
		throws PssInternalException
	{
		load();
		return m_type;
	}

	public void setType(DbTechnologyType technologyType)
		throws PssInternalException
	{
		load();
		// This setter calls load() before it assigns, as each setter in this class does, so the
		// assignment comes after any values load() sets.
		m_type = technologyType;
	}

	public boolean getShowToUser()
		throws PssInternalException
	{
		load();
		return m_showToUser;
	}

	public boolean getShowInTree()
		throws PssInternalException
	{
		load();
		return m_showInTree;
	}

	public void setShowToUser(boolean showToUser)
		throws PssInternalException
	{
		load();
		m_showToUser = showToUser;
	}

	public void setShowInTree(boolean showInTree)
		throws PssInternalException
	{
		load();
		m_showInTree = showInTree;
	}


	public boolean getSprSupport()
		throws PssInternalException
	{
		load();
		return m_sprSupport;
	}

	public void setSprSupport(boolean sprSupport)
		throws PssInternalException
	{
		load();
		m_sprSupport = sprSupport;
	}

	public String getI3Based()
		throws PssInternalException
	{
		load();
		return m_i3Based;
	}

	public void setI3Based(String i3Based)
		throws PssInternalException
	{
		load();
		m_i3Based = i3Based;
	}


	public boolean getIsDeleted()
		throws PssInternalException
	{
		load();
		return m_deleted;
	}

	public static DbTechnology loadByCode(TechnologyCode technologyCode, boolean mandatory)
		throws PssInternalException
	{
		DbTechnology technology = new DbTechnology(technologyCode, false);
		return (DbTechnology)technology.loadObjectFromDb(mandatory);
	}

	public static DbTechnology loadByCode(String technologyCode, boolean mandatory)
		throws PssInternalException
	{
		// Converts the plain code through the product registry, then delegates to the
		// TechnologyCode overload.
		TechnologyCode code = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCode);
		return loadByCode(code, mandatory);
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
