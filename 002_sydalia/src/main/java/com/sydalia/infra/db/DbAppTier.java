/*
 * Maps one application-tier row to an object and back. A query row, or a joined row map passed to
 * the constructor, is parsed into fields; the accessors read or change those fields; and
 * fillObjectProperties turns them into named parameters for the queries in in_db_apptier.xml.
 * Related rows, such as the proxy, environment, technology type and original application apptier,
 * are held as references built from their ids. Every accessor calls the inherited load() before
 * touching a field. The static finders run a named query, keep the first row's id and return an
 * object built from that id alone.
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
import java.util.LinkedList;

public class DbAppTier extends DatabaseObjectKeyInteger implements InterfaceLocation
{
	/**
	 * Returned by getQueriesFile and passed to each named query in loadByQuery and to
	 * cleanDeleted.
	 */
	private static final String QUERIES_FILE = "in_db_apptier.xml";

	/**
	 * Column and parameter names shared by reading and writing: loadSimpleFields and loadObject
	 * read these keys from a row map, and fillObjectProperties writes the same keys, so renaming
	 * one side alone breaks the round trip.
	 */
	public static final String ID = "APPTIER_ID";
	private static final String TID = "APPTIER_TID";
	private static final String PROXY = "APPTIER_PROXY";
	private static final String NAME = "APPTIER_NAME";
	private static final String ENVIRONMENT_ID = "APPTIER_ENVIRONMENT_ID";
	private static final String ENVIRONMENT_TID = "APPTIER_ENVIRONMENT_TID";
	private static final String ORIGINAL_INAA_ID = "APPTIER_ORIGINAL_INAA_ID";
	private static final String TECHNOLOGY_CODE = "APPTIER_TECHNOLOGY_CODE";
	private static final String ORDER = "APPTIER_ORDER";
	private static final String TECHNOLOGY_TYPE = "APPTIER_TECHNOLOGY_TYPE";
	private static final String FRONT_END = "APPTIER_FRONT_END";
	private static final String TAC_ORDER = "APPTIER_TAC_ORDER";
	private static final String SPR_ORDER = "APPTIER_SPR_ORDER";
	private static final String APPLICATION_CODE = "APPTIER_APPLICATION_CODE";
	private static final String APPTIER_LOCATION_X = "APPTIER_LOCATION_X";
	private static final String APPTIER_LOCATION_Y = "APPTIER_LOCATION_Y";
	private static final String DELETED = "APPTIER_DELETED";

	/**
	 * Translated ids are stored as plain ints next to the references; setEnvironment keeps
	 * m_environmentTranslatedId in step with m_environment.
	 */
	private int m_translatedId;
	private DbProxy m_proxy;
	private int m_environmentTranslatedId;
	private String m_name;
	private DbEnvironment m_environment;
	/**
	 * Null when the row's ORIGINAL_INAA_ID is 0, and written back as 0 in that case.
	 */
	private DbApplicationApptier m_originalApplicationApptier;
	private TechnologyCode m_technology;
	private int m_order;
	private DbTechnologyType m_technologyType;
	private boolean m_frontEnd;
	private int m_tacOrder;
	private int m_sprOrder;
	private String m_applicationCode;
	/**
	 * Positions stay 0 for an object that has not read a row.
	 */
	private int m_locationX = 0;
	private int m_locationY = 0;
	private boolean m_deleted;

	public DbAppTier() throws PssInternalException
	{
		super();
	}

	public DbAppTier(int id, boolean addMode)
	{
		super(id, addMode);
	}

	/**
	 * Builds the tier from one row map that also carries the environment and technology type
	 * columns. Both referenced objects are built from that same map, whereas loadObject builds
	 * them from ids. Every key parsed in loadSimpleFields must be present.
	 */
	public DbAppTier(HashMap<String, String> rows) throws PssInternalException
	{
		super(rows, "");
		m_environment = new DbEnvironment(rows);
		m_technologyType = new DbTechnologyType(rows);
		loadSimpleFields(rows);
	}

	/**
	 * Parses the columns shared by both load paths. Integer.parseInt throws NumberFormatException
	 * when a key is missing or not a number, so TID, ENVIRONMENT_TID, PROXY, ORIGINAL_INAA_ID,
	 * ORDER and both location columns are required. The proxy and the original application apptier
	 * are created from their ids only.
	 */
	private void loadSimpleFields(HashMap<String, String> dbResult) throws PssInternalException
	{
		final String translatedId = dbResult.get(DbAppTier.TID);
		m_translatedId = Integer.parseInt(translatedId);

		final String environmentTranslatedId = dbResult.get(DbAppTier.ENVIRONMENT_TID);
		m_environmentTranslatedId = Integer.parseInt(environmentTranslatedId);

		final int proxyId = Integer.parseInt(dbResult.get(DbAppTier.PROXY));
		m_proxy = new DbProxy(proxyId, false);

		m_name = dbResult.get(DbAppTier.NAME);

		final String applicationApptierId = dbResult.get(DbAppTier.ORIGINAL_INAA_ID);
		final int originalId = Integer.parseInt(applicationApptierId);
		// An id of 0 means there is no original application apptier: a row holding 0 leaves the
		// field null, and fillObjectProperties writes 0 again.
		if (originalId == 0)
		{
			m_originalApplicationApptier = null;
		}
		else
		{
			m_originalApplicationApptier = new DbApplicationApptier(originalId, false);
		}
		
		final String technologyCodeString = dbResult.get(DbAppTier.TECHNOLOGY_CODE);
		// The stored code string is turned into a technology object through the product registry's
		// dynamic variant; DbApplicationApptier uses produceTechnology instead.
		m_technology = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCodeString);

		final String order = dbResult.get(DbAppTier.ORDER);
		m_order = Integer.parseInt(order);
		
		final String frontEnd = dbResult.get(DbAppTier.FRONT_END);
		m_frontEnd = new DbField(frontEnd).getIndication();
		
		m_tacOrder = new DbField(dbResult.get(DbAppTier.TAC_ORDER)).getInteger();
		m_sprOrder = new DbField(dbResult.get(DbAppTier.SPR_ORDER)).getInteger();	
		m_applicationCode = dbResult.get(DbAppTier.APPLICATION_CODE);
		// A missing application code becomes an empty string, so getApplicationCode does not
		// return null right after a load.
		if (m_applicationCode == null)
		{
			m_applicationCode = "";
		}
		
		m_locationX = Integer.parseInt(dbResult.get(DbAppTier.APPTIER_LOCATION_X));
		m_locationY = Integer.parseInt(dbResult.get(DbAppTier.APPTIER_LOCATION_Y));

		final String deleted = dbResult.get(DbAppTier.DELETED);
		m_deleted = new DbField(deleted).getIndication();
	}

	@Override
	protected String getIdField()
	{
		return DbAppTier.ID;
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
	 * Writes every field as a named parameter; isForDb is used only by DbField.wrapNullable for
	 * the technology type and the application code. m_proxy, m_environment and m_technology are
	 * dereferenced here, so they must be set before this runs.
	 */
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(DbAppTier.TID, m_translatedId);
		properties.setParameter(DbAppTier.PROXY, m_proxy.getId());
		properties.setParameter(DbAppTier.ENVIRONMENT_TID, m_environmentTranslatedId);
		properties.setParameter(DbAppTier.NAME, m_name);
		properties.setParameter(DbAppTier.ENVIRONMENT_ID, m_environment.getId());
		// A null original application apptier is written as 0, which loadSimpleFields reads back
		// as null.
		int id = 0;
		if (m_originalApplicationApptier != null)
		{
			id = m_originalApplicationApptier.getId();
		}
		properties.setParameter(DbAppTier.ORIGINAL_INAA_ID, id);
		properties.setParameter(DbAppTier.TECHNOLOGY_CODE, m_technology.getCode());
		properties.setParameter(DbAppTier.ORDER, m_order);
		properties.setParameter(DbAppTier.TECHNOLOGY_TYPE, DbField.wrapNullable(m_technologyType, isForDb));
		properties.setParameter(DbAppTier.FRONT_END, DbField.toIndication(m_frontEnd));
		properties.setParameter(DbAppTier.TAC_ORDER, m_tacOrder);
		properties.setParameter(DbAppTier.SPR_ORDER, m_sprOrder);
		properties.setParameter(DbAppTier.APPLICATION_CODE, DbField.wrapNullable(m_applicationCode, isForDb));
		properties.setParameter(DbAppTier.APPTIER_LOCATION_X, m_locationX);
		properties.setParameter(DbAppTier.APPTIER_LOCATION_Y, m_locationY);
		properties.setParameter(DbAppTier.DELETED, DbField.toIndication(m_deleted));
	}

	/**
	 * Loads from a query row. The environment becomes a reference built from ENVIRONMENT_ID. The
	 * technology type is assigned only when the column is not a database null, so a null column
	 * leaves the current field unchanged. The remaining columns go through loadSimpleFields, and
	 * the method always reports success.
	 */
	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		final String environmentId = dbResult.get(DbAppTier.ENVIRONMENT_ID);
		m_environment = new DbEnvironment(Integer.parseInt(environmentId), false);

		final String technologyType = dbResult.get(DbAppTier.TECHNOLOGY_TYPE);
		if (!new DbField(technologyType).isDbNull())
		{
			m_technologyType = new DbTechnologyType(technologyType, false);
		}

		loadSimpleFields(dbResult);
		return true;
	}

	/**
	 * Each setter calls load() before assigning, so the new value is set after whatever load()
	 * does to the fields.
	 */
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

	public void setTranslatedId(int translatedId) throws PssInternalException
	{
		load();
		m_translatedId = translatedId;
	}

	public int getTranslatedId() throws PssInternalException
	{
		load();
		return m_translatedId;
	}

	public void setProxy(DbProxy dbProxy) throws PssInternalException
	{
		load();
		this.m_proxy = dbProxy;
	}

	public DbProxy getProxy() throws PssInternalException
	{
		load();
		return m_proxy;
	}

	/**
	 * Also copies the environment's translated id, so both environment parameters written by
	 * fillObjectProperties agree; a null environment throws NullPointerException here.
	 */
	public void setEnvironment(DbEnvironment environment) throws PssInternalException
	{
		load();
		this.m_environment = environment;
		m_environmentTranslatedId = m_environment.getTranslatedId();
	}

	public DbEnvironment getEnvironment() throws PssInternalException
	{
		load();
		return this.m_environment;
	}

	public void setOriginalApptierApplication(DbApplicationApptier originalApplicationApptier) throws PssInternalException
	{
		load();
		m_originalApplicationApptier = originalApplicationApptier;
	}

	public DbApplicationApptier getOriginalApptierApplication() throws PssInternalException
	{
		load();
		return m_originalApplicationApptier;
	}

	public void setTechnology(TechnologyCode technology) throws PssInternalException
	{
		load();
		m_technology = technology;
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		load();
		return m_technology;
	}

	public void setOrder(int order) throws PssInternalException
	{
		load();
		m_order = order;
	}

	public int getOrder() throws PssInternalException
	{
		load();
		return m_order;
	}
	
	public void setTacOrder(int order) throws PssInternalException	
	{
		load();
		m_tacOrder = order;	
	}
	
	public int getTacOrder() throws PssInternalException
	{
		load();
		return m_tacOrder;
	}
	
	public void setSprOrder(int order) throws PssInternalException
	{
		load();
		m_sprOrder = order;
	}
	
	public void setApplicationCode(String applicationCode) throws PssInternalException
	{
		load();
		m_applicationCode = applicationCode;
	}
	
	public int getSprOrder() throws PssInternalException
	{
		load();
		return m_sprOrder;
	}

	public void setTechnologyType(DbTechnologyType technologyType) throws PssInternalException
	{
		load();
		m_technologyType = technologyType;
	}

	public DbTechnologyType getTechnologyType() throws PssInternalException
	{
		load();
		return m_technologyType;
	}

	public void setFrontEnd(boolean frontEnd) throws PssInternalException
	{
		load();
		m_frontEnd = frontEnd;
	}

	public boolean getFrontEnd() throws PssInternalException
	{
		load();
		return m_frontEnd;
	}

	public void setLocationX(int locationX) throws PssInternalException
	{
		load();
		m_locationX = locationX;
	}

	public void setLocationY(int locationY) throws PssInternalException
	{
		load();
		m_locationY = locationY;
	}

	public String getApplicationCode() throws PssInternalException
	{
		load();		
		return m_applicationCode;
	}
	
	public boolean getIsDeleted() throws PssInternalException
	{
		load();
		return m_deleted;		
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

	/**
	 * Runs a new query on every call; nothing is cached on this object.
	 */
	public DbInstanceAppTiers getInstanceAppTiers() throws PssInternalException
	{
		return DbInstanceAppTiers.loadByAppTier(this);
	}

	/**
	 * Runs the named query and reads only the first row's ID, ignoring any further rows. With no
	 * row it throws a DatabaseException naming the parameters when mandatory, and otherwise
	 * returns null. The returned tier is built from the id alone, with none of its other fields
	 * filled here.
	 */
	private static DbAppTier loadByQuery(String name, Parameters parameters, boolean mandatory) throws PssInternalException
	{
		final I3DbQuery query = new I3DbQuery(name, QUERIES_FILE, parameters);
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "apptier not found " + parameters);
			}
			return null;
		}
		final String id = query.getCurrentRowColumnValue(DbAppTier.ID);
		return new DbAppTier(Integer.parseInt(id), false);
	}

	public static DbAppTier loadByEnvironmentAndName(DbEnvironment environment, String name, boolean mandatory) throws PssInternalException
	{
		final Parameters parameters = new Parameters();
		parameters.setParameter(DbAppTier.ENVIRONMENT_ID, environment.getId());
		parameters.setParameter(DbAppTier.NAME, name);
		return loadByQuery("GetAppTierIdByEnvironmentAndName", parameters, mandatory);
	}

	/**
	 * The TechnologyCode object itself is passed as the query parameter, not the getCode() string
	 * that fillObjectProperties writes.
	 */
	public static DbAppTier loadByEnvironmentTechnologyAndName(DbEnvironment environment, TechnologyCode technologyCode, String name,
			boolean mandatory) throws PssInternalException
	{
		final Parameters parameters = new Parameters();
		parameters.setParameter(DbAppTier.ENVIRONMENT_ID, environment.getId());
		parameters.setParameter(DbAppTier.TECHNOLOGY_CODE, technologyCode);
		parameters.setParameter(DbAppTier.NAME, name);
		return loadByQuery("GetAppTierIdByEnvironmentTechnologyAndName", parameters, mandatory);
	}

	public static DbAppTier loadByEnvironmentAndTechnology(DbEnvironment environment, TechnologyCode technologyCode, boolean mandatory) throws PssInternalException
	{
		final Parameters parameters = new Parameters();
		parameters.setParameter(DbAppTier.ENVIRONMENT_ID, environment.getId());
		parameters.setParameter(DbAppTier.TECHNOLOGY_CODE, technologyCode);
		return loadByQuery("GetAppTierIdByEnvironmentAndTechnology", parameters, mandatory);
	}

	/**
	 * Unlike the query finders, this calls loadObjectFromDb, passes mandatory on to it and casts
	 * the result.
	 */
	public static DbAppTier loadById(int id, boolean mandatory) throws PssInternalException
	{
		final DbAppTier dbAppTier = new DbAppTier(id, false);
		return (DbAppTier) dbAppTier.loadObjectFromDb(mandatory);
	}

	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

	/**
	 * True when the instance app tier lookup for this tier returns nothing. Like
	 * getInstanceAppTiers, it queries on every call.
	 */
	public boolean isEmpty() throws PssInternalException
	{
		return DbInstanceAppTiers.loadByAppTier(this).isEmpty();
	}

	/**
	 * Returns true as soon as one instance linked to this tier has exactly one app tier in total.
	 * For example, linked instances with 3, 2 and 1 tiers return true at the third, and an empty
	 * list returns false.
	 */
	public boolean containsInstanceExclusively() throws PssInternalException
	{
		final LinkedList<DbInstanceAppTier> apptierInstances = DbInstanceAppTiers.loadByAppTier(this);
		for (DbInstanceAppTier instanceApptier : apptierInstances)
		{
			int instanceApptiersCount = instanceApptier.getInstance().getAppTiers().size();
			if (instanceApptiersCount == 1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries the servers for this tier on every call.
	 */
	public DbServers getServers() throws PssInternalException
	{
		return DbServers.loadByTier(this);
	}
}
