/*
 * Holds one install recommendation per row, keyed by an integer id: source instance, technology,
 * server and instance names, an ignore flag, a parameter set and a reason code. loadObject parses
 * the row through RegisteredProducts, Parameters and DbField, and fillObjectProperties turns the
 * fields back into named query parameters. Each instance getter and setter calls load() before
 * touching its field. The static lookups find an id with a named query and return a new object
 * holding just that id. getAllSimilar gathers the recommendations that match this one's proxy,
 * technology, server and instance name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbInstallRecommend extends DatabaseObjectKeyInteger {

	private static final String QUERIES_FILE = "in_db_install_recommend.xml";

	// Fields descriptions:
	public static final String ID = "ID";
	public static final String SOURCE_INSTANCE = "SOURCE";
	public static final String TECHNOLOGY = "TECHNOLOGY";
	public static final String INSTANCE_NAME = "INSTANCE";
	public static final String SERVER_NAME = "SERVER";
	public static final String IGNORE = "IGNORE";
	public static final String PARAMETERS = "PARAMETERS";
	public static final String REASON_CODE = "REASON";

	private int m_sourceInstance;
	private TechnologyCode m_technology;
	private String m_instanceName;
	private String m_serverName;
	private boolean m_ignore;
	/**
	 * Kept in one column as separator-joined text: fromStringWithSeparator reads it, and
	 * toStringWithSeparator writes it. fillObjectProperties dereferences it, so it must be set
	 * before properties are filled.
	 */
	private Parameters m_parameters;
	private int m_reason;

	public DbInstallRecommend(HashMap<String, String> row, String selectPrefix) throws PssInternalException {
		super(row, selectPrefix);
	}

	public DbInstallRecommend() throws PssInternalException {
		// ctor for add mode.
	}

	public DbInstallRecommend(int id, boolean addMode) {
		super(id, addMode);
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {

		// The source instance and reason are primitives, so an add-mode object that never had them
		// set writes 0 for both.
		properties.setParameter(SOURCE_INSTANCE, m_sourceInstance);
		properties.setParameter(TECHNOLOGY, m_technology);
		properties.setParameter(INSTANCE_NAME, m_instanceName);
		properties.setParameter(SERVER_NAME, m_serverName);
		properties.setParameter(IGNORE, DbField.toIndication(m_ignore));
		properties.setParameter(PARAMETERS, m_parameters.toStringWithSeparator(isForDb));
		properties.setParameter(REASON_CODE, m_reason);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		String sourceInstance = dbResult.get(SOURCE_INSTANCE);
		// Integer.parseInt throws NumberFormatException on null or empty text, so the source and
		// reason columns must be numeric in every row.
		m_sourceInstance = Integer.parseInt(sourceInstance);

		RegisteredProducts products = RegisteredProducts.getInstance();
		String technology = dbResult.get(TECHNOLOGY);
		// The technology text becomes a TechnologyCode through the RegisteredProducts singleton,
		// so the product registry must be available whenever a row loads.
		m_technology = products.produceTechnology(technology);
		
		m_instanceName = dbResult.get(INSTANCE_NAME);
		m_serverName = dbResult.get(SERVER_NAME);
		
		String parameters = dbResult.get(PARAMETERS);
		m_parameters = Parameters.fromStringWithSeparator(parameters);
		
		String ignore = dbResult.get(IGNORE);
		m_ignore = new DbField(ignore).getIndication();
		String reasonCode = dbResult.get(REASON_CODE);
		m_reason = Integer.parseInt(reasonCode);

		return true;
	}

	/**
	 * load() runs before the assignment, so setting a value on an object built from an id still
	 * triggers a read of its row first.
	 */
	public void setReason(int reason) throws PssInternalException {
		load();
		m_reason = reason;
	}

	public int getReason() throws PssInternalException {
		load();
		return m_reason;
	}

	public void setSourceInstance(int instanceId) throws PssInternalException {
		load();
		m_sourceInstance = instanceId;
	}

	public int getSourceInstance() throws PssInternalException {
		load();
		return m_sourceInstance;
	}

	public void setTechnology(TechnologyCode technologyCode) throws PssInternalException {
		load();
		m_technology = technologyCode;
	}

	public TechnologyCode getTechnology() throws PssInternalException {
		load();
		return m_technology;
	}

	public void setInstanceName(String instanceName) throws PssInternalException {
		load();
		m_instanceName = instanceName;
	}

	public String getInstanceName() throws PssInternalException {
		load();
		return m_instanceName;
	}

	public void setServerName(String serverName) throws PssInternalException {
		load();
		m_serverName = serverName;
	}

	public String getServerName() throws PssInternalException {
		load();
		return m_serverName;
	}

	public void setParameters(Parameters parameters) throws PssInternalException {
		load();
		m_parameters = parameters;
	}

	public Parameters getParameters() throws PssInternalException {
		load();
		return m_parameters;
	}

	public void setIgnore(boolean ignore) throws PssInternalException {
		load();
		m_ignore = ignore;
	}

	public boolean getIgnore() throws PssInternalException {
		load();
		return m_ignore;
	}

	public static DbInstallRecommend loadById(int id, boolean raiseExceptionIfNotExist) throws PssInternalException {
		DbInstallRecommend recommend = new DbInstallRecommend(id, false);
		// The caller's flag is passed on to loadObjectFromDb, and its result is cast back to this
		// class.
		return (DbInstallRecommend) recommend.loadObjectFromDb(raiseExceptionIfNotExist);
	}

	private static DbInstallRecommend loadByQuery(String queryName, Parameters params, boolean raiseExceptionIfNotExist)
			throws PssInternalException {

		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, params);
		// Only the first result row is read. When the query yields none, the flag chooses between
		// a DatabaseException naming the query and its parameters, or a null return.
		if (!query.skipToNextRow()) {
			if (raiseExceptionIfNotExist) {
				throw new DatabaseException(null,
						"failed to locate recommend by query " + queryName + " parameters:\n" + params.toString());
			}

			return null;
		}

		// The returned object carries only this id; its other fields are filled when an accessor
		// calls load().
		Integer id = Integer.valueOf(query.getCurrentRowColumnValueAsInteger(ID));

		return new DbInstallRecommend(id.intValue(), false);
	}

	/**
	 * Differs from the next overload only in leaving the source instance out of the query
	 * parameters and using a different named query.
	 */
	public static DbInstallRecommend load(TechnologyCode technologyCode, String serverName, String instanceName,
			boolean raiseExceptionIfNotExist) throws PssInternalException {
		Parameters params = new Parameters();
		params.setParameter(TECHNOLOGY, technologyCode);
		params.setParameter(SERVER_NAME, serverName);
		params.setParameter(INSTANCE_NAME, instanceName);

		return loadByQuery("GetByTechnologyServerAndInstance", params, raiseExceptionIfNotExist);
	}

	public static DbInstallRecommend load(int sourceInstanceId, TechnologyCode technologyCode, String serverName,
			String instanceName, boolean raiseExceptionIfNotExist) throws PssInternalException {
		Parameters params = new Parameters();
		params.setParameter(SOURCE_INSTANCE, sourceInstanceId);
		params.setParameter(TECHNOLOGY, technologyCode);
		params.setParameter(SERVER_NAME, serverName);
		params.setParameter(INSTANCE_NAME, instanceName);

		return loadByQuery("GetBySourceTechnologyServerAndInstance", params, raiseExceptionIfNotExist);
	}

	/**
	 * Caution!!! This method may remove many rows. Use with care!!!
	 */
	public static void cleanDeleted() throws PssInternalException {
		cleanDeleted(QUERIES_FILE);
	}

	public DbInstallRecommends getAllSimilar() throws PssInternalException {
		// Reads the source instance through its accessor, which loads the row first. Fails with an
		// exception if that instance no longer exists.
		DbProxy dbProxy = DbInstance.loadById(getSourceInstance(), true).getProxy();

        // The lookup uses the proxy of the source instance together with this row's technology,
        // server and instance name, and each getter loads this row first if needed.
        DbInstallRecommends similarRecommends = DbInstallRecommends.loadByProxyTechnologyServerAndName(
        		dbProxy, getTechnology(), getServerName(), getInstanceName());
		
        return similarRecommends;
    }


}
