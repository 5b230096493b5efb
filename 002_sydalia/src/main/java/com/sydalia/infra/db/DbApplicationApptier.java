/*
 * Maps one application apptier row to an object and back. loadObject parses a query row into the
 * original id, name, optional technology, application type reference and position. The accessors
 * call load() and then read or change those fields, and fillObjectProperties writes them as
 * parameters for the queries in in_db_application_apptier.xml. The finders either build the object
 * from an id and call loadObjectFromDb, or run a named query and return an object built from the
 * first row's id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.applications.core.InterfaceLocation;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbApplicationApptier extends DatabaseObjectKeyInteger implements InterfaceLocation
{
	private static final String QUERIES_FILE = "in_db_application_apptier.xml";

	/**
	 * ID, ORIGINAL_ID and TYPE are public column names; the private ones below are used only in
	 * this class, for both parsing and writing.
	 */
	public static final String ID = "AA_ID";
	public static final String ORIGINAL_ID = "AA_ORIGINAL_ID";
	public static final String TYPE = "AA_AT_ID";

	private static final String TECHNOLOGY = "AA_TECHNOLOGY";
	private static final String NAME = "AA_NAME";
	private static final String LOCATION_X = "AA_LOCATION_X";
	private static final String LOCATION_Y = "AA_LOCATION_Y";
	
	private int m_originalId;
	private String m_name;
	private DbApplicationType m_type;
	private TechnologyCode m_technology;
	private int m_locationX;
	private int m_locationY;

	public DbApplicationApptier(HashMap<String, String> rows) throws PssInternalException
	{
		super(rows, "");
	}

	/**
	 * The prefix is handed to the superclass with the row; the one-argument constructor passes an
	 * empty prefix.
	 */
	public DbApplicationApptier(HashMap<String, String> row, String prefix) throws PssInternalException
	{
		super(row, prefix);
	}

	public DbApplicationApptier() throws PssInternalException
	{
		super();
	}

	public DbApplicationApptier(int id, boolean addMode)
	{
		super(id, addMode);
	}

	@Override
	protected String getIdField()
	{
		return ID;
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	/**
	 * A null technology is written as an empty string. m_type is dereferenced, so it must be set
	 * before this runs.
	 */
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(ORIGINAL_ID, m_originalId);
		properties.setParameter(NAME, m_name);
		
		if (m_technology == null)
		{
			properties.setParameter(TECHNOLOGY, "");
		}
		else
		{
			properties.setParameter(TECHNOLOGY, m_technology.getCode());
		}
		properties.setParameter(TYPE, m_type.getId());
		properties.setParameter(LOCATION_X, m_locationX);
		properties.setParameter(LOCATION_Y, m_locationY);

	}

	/**
	 * A database-null technology column loads as null; any other value goes through the product
	 * registry's produceTechnology. The type becomes a reference built from its id. TYPE and both
	 * location columns go through Integer.parseInt and throw NumberFormatException when they are
	 * missing or not numeric.
	 */
	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		m_originalId = new DbField(dbResult.get(ORIGINAL_ID)).getInteger();
		m_name = dbResult.get(NAME);
		
		final String technology = dbResult.get(TECHNOLOGY);
		if (new DbField(technology).isDbNull())
		{
			m_technology = null;
		}
		else
		{
			m_technology = RegisteredProducts.getInstance().produceTechnology(technology);
		}
		
		final String type = dbResult.get(TYPE);
		m_type = new DbApplicationType(Integer.parseInt(type), false);
		
		m_locationX = Integer.parseInt(dbResult.get(LOCATION_X));
		m_locationY = Integer.parseInt(dbResult.get(LOCATION_Y));
		
		return true;
	}

	public void setOriginalId(int originalId) throws PssInternalException
	{
		load();
		m_originalId = originalId;
	}
	
	public int getOriginalId() throws PssInternalException
	{
		load();
		return m_originalId;
	}

	public void setName(String name) throws PssInternalException
	{
		load();
		m_name = name;
	}
	
	public String getName() throws PssInternalException
	{
		load();
		return m_name;
	}
	
	public void setApplicationType(DbApplicationType type) throws PssInternalException
	{
		load();
		m_type = type;
	}
	
	public DbApplicationType getApplicationType() throws PssInternalException
	{
		load();
		return m_type;
	}

	public void setTechnologyCode(TechnologyCode technology) throws PssInternalException
	{
		load();
		m_technology = technology;
	}
	
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		load();
		return m_technology;
	}

	public int getLocationX() throws PssInternalException
	{
		load();
		return m_locationX;
	}

	public int getLocationY() throws PssInternalException
	{
		load();
		return m_locationY;
	}

	public void setLocationX(int apptierLocationX) throws PssInternalException
	{
		load();
		m_locationX = apptierLocationX;
	}
	
	public void setLocationY(int apptierLocationY) throws PssInternalException
	{
		load();
		m_locationY = apptierLocationY;
	}
	
	public static DbApplicationApptier loadById(int id, boolean mandatory) throws PssInternalException
	{
		final DbApplicationApptier dbApplicationApptier = new DbApplicationApptier(id, false);
		return (DbApplicationApptier) dbApplicationApptier.loadObjectFromDb(mandatory);
	}

	/**
	 * Reads only the first row. With no row it throws a DatabaseException naming the parameters
	 * when mandatory, and otherwise returns null. The returned object is built from the id alone.
	 */
	private static DbApplicationApptier loadByQuery(String queryName, Parameters queryParameters, boolean mandatory) throws PssInternalException
	{
		final I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, queryParameters);

		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				final DatabaseException e = new DatabaseException(null, "application apptier not found " + queryParameters.toString());
				throw e;
			}
			return null;
		}
		Integer id = query.getCurrentRowColumnValueAsInteger(ID);
		return new DbApplicationApptier(id.intValue(), false);
	}

	/**
	 * Looks the apptier up by its application type id and name through loadByQuery.
	 */
	public static DbApplicationApptier loadByTypeAndName(DbApplicationType type, String name, boolean mandatory) throws PssInternalException
	{
		final Parameters queryParameters = new Parameters();
		queryParameters.setParameter(TYPE, type.getId());
		queryParameters.setParameter(NAME, name);
		return loadByQuery("GetApplicationApptierByTypeAndName", queryParameters, mandatory);
	}
	
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);		
	}
}
