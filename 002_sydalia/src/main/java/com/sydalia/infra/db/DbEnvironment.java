/*
 * Maps one environment row to an object and back. loadObject turns the row's string values into
 * typed fields, and fillObjectProperties writes them out again as named parameters, with isForDb
 * passed on to the nullable text columns. Every field accessor first calls the inherited load().
 * Static loaders bind values, run a named query from the environment query file, and build the
 * object from the first row. Related tiers, connections, instances and servers are fetched through
 * other classes' loaders, each given this environment.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 *
 * Handle environment table
 *
 */
public class DbEnvironment extends DatabaseObjectKeyInteger {


	/**
	 * Empty body; the superclass default constructor runs implicitly.
	 */
	public DbEnvironment() throws PssInternalException {

	}


	/**
	 * loadById uses this with addMode false and then fills the object through loadObjectFromDb.
	 */
	public DbEnvironment(final int id, final boolean addMode) {
		super(id, addMode);
	}

	/**
	 * Builds from a query row keyed by column name, with an empty prefix. Both this class's
	 * loadByQuery and the DbEnvironments loaders use it.
	 */
	public DbEnvironment(final HashMap<String, String> rows) throws PssInternalException {
		super(rows, "");
	}

	/**
	 * Query file used by every named query here and by cleanDeleted.
	 */
	private static final String QUERIES_FILE			= "in_db_environment.xml";

	// fields names
	public static final String ID = "ENVIRONMENT_ID";
	/**
	 * Column matched together with the proxy id in loadProxyAndTranslatedId.
	 */
	public static final String TID = "ENVIRONMENT_TID";
	public static final String NAME = "ENVIRONMENT_NAME";
	public static final String TYPE = "ENVIRONMENT_TYPE";
	private static final String CORRELATION_CODE = "ENVIRONMENT_CORRELATION_CODE";
	private static final String TAC_APPLICATION = "ENVIRONMENT_TAC_APPLICATION";
	private static final String DELETED = "ENVIRONMENT_DELETED";
	public static final String PROXY = "ENVIRONMENT_PROXY";

	// free text fields
	private static final String FREE_TEXT1 = "ENVIRONMENT_FREE_TEXT1";
	private static final String FREE_TEXT2 = "ENVIRONMENT_FREE_TEXT2";
	private static final String FREE_TEXT3 = "ENVIRONMENT_FREE_TEXT3";
	private static final String FREE_TEXT4 = "ENVIRONMENT_FREE_TEXT4";
	private static final String FREE_TEXT5 = "ENVIRONMENT_FREE_TEXT5";

	// fields
	private String m_name;
	/**
	 * Read with Integer.parseInt, so a missing or non-numeric TID column throws
	 * NumberFormatException during loadObject.
	 */
	private int m_translatedId;
	/**
	 * Null when the TYPE column holds a database null; only the id of the type is kept.
	 */
	private DbApplicationType m_type;
	private String m_correlationCode;
	private String m_tacApplication;
	private boolean m_deleted;
	/**
	 * Holds only the proxy id after loadObject. fillObjectProperties dereferences it, so it must
	 * be non-null before properties are filled.
	 */
	private DbProxy m_proxy;

	/**
	 * The empty defaults apply only until loadObject runs; it replaces each value with the map
	 * entry, which is null when the column is absent.
	 */
	private String m_freeText1 = "";
	private String m_freeText2 = "";
	private String m_freeText3 = "";
	private String m_freeText4 = "";
	private String m_freeText5 = "";




	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}


	@Override
	protected String getIdField() {
		return ID;
	}


	@Override
	protected void fillObjectProperties(final Parameters properties, final boolean isForDb) throws PssInternalException {
		// Parameter names are the column constants, so the query file's bind names must match
		// them.
		properties.setParameter(TID, m_translatedId);
		properties.setParameter(NAME, m_name);
		// wrapNullable receives isForDb, so these two columns may be written differently for a
		// database write than for other uses.
		properties.setParameter(CORRELATION_CODE, DbField.wrapNullable(m_correlationCode, isForDb));
		properties.setParameter(TAC_APPLICATION, DbField.wrapNullable(m_tacApplication, isForDb));

		// A missing type is sent as the literal string NULL, not as an id.
		if (m_type == null) {
			properties.setParameter(TYPE, "NULL");
		}
		else {
			properties.setParameter(TYPE, m_type.getId());
		}

		// Stored as an indication value; loadObject reads it back with getIndication.
		properties.setParameter(DELETED, DbField.toIndication(m_deleted));
		// Dereferences m_proxy without a check.
		properties.setParameter(PROXY, m_proxy.getId());

		// free text
		properties.setParameter(FREE_TEXT1, m_freeText1);
		properties.setParameter(FREE_TEXT2, m_freeText2);
		properties.setParameter(FREE_TEXT3, m_freeText3);
		properties.setParameter(FREE_TEXT4, m_freeText4);
		properties.setParameter(FREE_TEXT5, m_freeText5);
	}


	@Override
	protected boolean isUpdatable() {
		return true;
	}


	@Override
	protected boolean loadObject(final HashMap<String, String> dbResult, final UpdateVersion fromVersion)
			throws PssInternalException {
		// Every value arrives as a string; numeric columns are parsed here.
		m_name = dbResult.get(NAME);

		final String translatedId = dbResult.get(TID);
		m_translatedId = Integer.parseInt(translatedId);

		// type
		final String type = dbResult.get(TYPE);
		// isDbNull(true) decides between no type and a type object; any other value must parse as
		// an int.
		if (new DbField(type).isDbNull(true)) {
			m_type = null;
		}
		else {
			// The type is built from its id with addMode false, so only the id is set here.
			m_type = new DbApplicationType(Integer.parseInt(type), false);
		}

		m_correlationCode = dbResult.get(CORRELATION_CODE);
		m_tacApplication = dbResult.get(TAC_APPLICATION);
		m_deleted = new DbField(dbResult.get(DELETED)).getIndication();

		final int proxyId = Integer.parseInt(dbResult.get(PROXY));
		// PROXY must be numeric; a null value makes parseInt throw.
		m_proxy = new DbProxy(proxyId, false);

		m_freeText1 = dbResult.get(FREE_TEXT1);
		m_freeText2 = dbResult.get(FREE_TEXT2);
		m_freeText3 = dbResult.get(FREE_TEXT3);
		m_freeText4 = dbResult.get(FREE_TEXT4);
		m_freeText5 = dbResult.get(FREE_TEXT5);

		// Always reports success; a failure shows up only as a thrown exception.
		return true;
	}


	public void setApplicationType(final DbApplicationType type) throws PssInternalException {
		// load() runs before the assignment, as in every field accessor of this class.
		load();
		m_type = type;
	}

	public DbApplicationType getApplicationType() throws PssInternalException {
		load();
		return m_type;
	}


	public void setProxy(final DbProxy dbProxy) throws PssInternalException {
		load();
		m_proxy = dbProxy;
	}

	public DbProxy getProxy() throws PssInternalException {
		load();
		return m_proxy;
	}

	public void setName(final String name) throws PssInternalException {
		load();
		m_name = name;
	}


	public String getName() throws PssInternalException {
		load();
		return m_name;
	}

	public void setTranslatedId(final int translatedId) throws PssInternalException {
		load();
		m_translatedId = translatedId;
	}


	public int getTranslatedId() throws PssInternalException {
		load();
		return m_translatedId;
	}

	public void setCorrelationCode(final String code) throws PssInternalException {
		load();
		m_correlationCode = code;
	}


	public String getCorrelationCode() throws PssInternalException {
		load();
		return m_correlationCode;
	}

	public void setTacApplication(final String application) throws PssInternalException {
		load();
		m_tacApplication = application;
	}


	public String getTacApplication() throws PssInternalException {
		load();
		return m_tacApplication;
	}


	public DbAppTiers getTiersSortedByOrder() throws PssInternalException {
		// Returns the same list as getAppTiers, which also sorts by order.
		return DbAppTiers.loadByEnvironmentSortedByOrder(this);
	}

	public DbAppTiers getTiersSortedByName() throws PssInternalException {
		return DbAppTiers.loadByEnvironmentSortedByName(this);
	}

	public DbAppTiers getAppTiers() throws PssInternalException {
		// Same call as getTiersSortedByOrder.
		return DbAppTiers.loadByEnvironmentSortedByOrder(this);
	}

	public DbApptiersConnections getAppTiersConnections() throws PssInternalException {
		return DbApptiersConnections.loadByEnvironment(this);
	}



	public void setFreeText1(final String freeText) throws PssInternalException {
		load();
		m_freeText1 = freeText;
	}


	public String getFreeText1() throws PssInternalException {
		load();
		return m_freeText1;
	}

	public void setFreeText2(final String freeText) throws PssInternalException {
		load();
		m_freeText2 = freeText;
	}


	public String getFreeText2() throws PssInternalException {
		load();
		return m_freeText2;
	}

	public void setFreeText3(final String freeText) throws PssInternalException {
		load();
		m_freeText3 = freeText;
	}


	public String getFreeText3() throws PssInternalException {
		load();
		return m_freeText3;
	}

	public void setFreeText4(final String freeText) throws PssInternalException {
		load();
		m_freeText4 = freeText;
	}


	public String getFreeText4() throws PssInternalException {
		load();
		return m_freeText4;
	}

	public void setFreeText5(final String freeText) throws PssInternalException {
		load();
		m_freeText5 = freeText;
	}


	public String getFreeText5() throws PssInternalException {
		load();
		return m_freeText5;
	}


	public boolean getIsDeleted() throws PssInternalException {
		load();
		return m_deleted;
	}

	//
	// static load
	//
	private static DbEnvironment loadByQuery(final QuickBind bind, final String queryName, final boolean mandatory)
			throws PssInternalException {

		// load the environment row
		final I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());

		// no row were available
		if (!query.skipToNextRow()) {

			// may it be legal
			if (!mandatory) {
				// With mandatory false, an empty result gives null, so callers must check for it.
				return null;
			}
			else {
				// The message carries the query name and the bound values to show what was
				// searched.
				throw new DatabaseException(null, "environment not found by query:" + queryName + " parameters:\n"
						+ bind);
			}
		}

		// create the environment
		final DbEnvironment environment = new DbEnvironment(query.getCurrentRowValues());

		// Only the first row is used; any further rows are ignored.
		return environment;
	}


	public static DbEnvironment loadByName(final String name, final boolean mandatory) throws PssInternalException {
		final QuickBind bind = new QuickBind();
		// One bound value, the name, for GetEnvironmentByName.
		bind.add(name);

		return loadByQuery(bind, "GetEnvironmentByName", mandatory);
	}



	public static DbEnvironment loadProxyAndTranslatedId(final DbProxy proxy, final int translatedId,
			final boolean mandatory) throws PssInternalException {
		final QuickBind bind = new QuickBind();
		// Binds the proxy id first and the translated id second.
		bind.add(proxy.getId());
		bind.add(translatedId);

		return loadByQuery(bind, "GetEnvironmentByProxyAndTranslation", mandatory);
	}


	public static DbEnvironment loadById(final int id, final boolean mandatory) throws PssInternalException {

		final DbEnvironment dbEnvironment = new DbEnvironment(id, false);
		// The cast is needed because loadObjectFromDb returns the base type; what mandatory does
		// there is decided by that method.
		return (DbEnvironment) dbEnvironment.loadObjectFromDb(mandatory);
	}


	/**
	 * Clean the deleted environments
	 */
	public static void cleanDeleted() throws PssInternalException {

		// Delegates to the shared cleanup, keyed by this class's query file.
		DatabaseObject.cleanDeleted(QUERIES_FILE);

	}


	// instances

	/**
	 * get the monitored instances or unmonitored instances
	 *
	 * @param includeUnmonitored includes instances that are not monitored
	 */
	public DbInstances getInstances(final boolean includeUnmonitored) throws PssInternalException {

		// includeUnmonitored is passed straight through to DbInstances.loadByEnvironment.
		return DbInstances.loadByEnvironment(this, includeUnmonitored);
	}


	public DbServers getServers() throws PssInternalException {

		return DbServers.loadByEnvironment(this);
	}
}
