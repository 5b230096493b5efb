/*
 * Maps one action-item row to an object whose accessors all call load() before touching a field.
 * It can be built from a joined row with prefixed columns, from an id alone, or empty; loadObject
 * fills the fields from a row. getQueryAdd and getQueryUpdate bind the fields in a fixed order
 * into named queries from QUERIES_FILE, and fillObjectProperties writes the same fields into a
 * Parameters list. Setup parameters stay a raw string until first needed, then are parsed once and
 * kept. setParameters strips fixed names, placeholder values, per-machine server keys and some
 * password entries from the stored set, and the static finders return an unloaded item for the
 * first matching row's id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;
import java.util.HashSet;

/**
 * remote actions of server machines and agents
 * 
 */
public class DbActionItem extends DatabaseObjectKeyInteger {
	/**
	 * Queries file used by every query built here and by cleanDeleted.
	 */
	private final static String QUERIES_FILE = "in_db_action_item.xml";
	/**
	 * Column names, used as keys both when reading a row in loadObject and when writing
	 * fillObjectProperties.
	 */
	public final static String ID = "AI_ID";
	public final static String INSTALLATION = "AI_INSTALLATION";
	private final static String INSTANCE = "AI_INSTANCE";
	private final static String COMPLETED = "AI_COMPLETED";
	private final static String ORIGIN = "AI_ORIGIN";
	private final static String RESOURCE_ID = "AI_RESOURCE";
	public final static String PARAMETERS = "AI_PARAMETERS";
	private final static String ERROR_RESOURCE_ID = "AI_ERROR_RESOURCE";;
	public final static String ERROR_PARAMETERS = "AI_ERROR_PARAMETERS";;
	public final static String SETUP_PARAMETERS = "AI_SETUP_PARAMETERS";
	public final static String UPDATE_TIME = "AI_UPDATE_TIME";

	// installation
	private DbInstallation m_installation;

	// instance
	private DbInstance m_instance;

	// is action item completed
	private boolean m_completed;

	// who requested this action
	private String m_origin;

	// the resource for display purpose
	private UiMessage m_resource;

	// error if failed during the action
	private UiMessage m_error;

	// the update time of the db row
	private long m_updateTime;

	// all the parameters required for the action according to the resource
	private Parameters m_setupParametersDelayLoaded = null;
	/**
	 * Raw setup parameters as read from the row; getParametersDelayLoad parses it once and then
	 * sets it to null, so afterwards the parsed object is the only copy.
	 */
	private String m_setupParametersString;

	/**
	 * Installation columns are looked up under prefix + "LL_" and instance columns under prefix +
	 * "CE_"; for prefix "X_" the instance exists only if "X_CE_INSTANCE_TECHNOLOGY_CODE" is not DB
	 * null, otherwise m_instance stays null.
	 */
	public DbActionItem(HashMap<String, String> fetchedRow, String prefix) throws PssInternalException {
		super(fetchedRow, prefix);
		m_installation = new DbInstallation(fetchedRow, prefix + "LL_");
		DbField dbTechnologyCode = new DbField(fetchedRow.get(prefix + "CE_INSTANCE_TECHNOLOGY_CODE"));
		if (dbTechnologyCode.isDbNull()) {
			m_instance = null;
		} else {
			m_instance = new DbInstance(fetchedRow, prefix + "CE_");
		}
	}

	public DbActionItem() throws PssInternalException {
		super();
	}

	/**
	 * loadById and loadByQuery both use this constructor with isLoaded false.
	 */
	public DbActionItem(int id, boolean isLoaded) {
		super(id, isLoaded);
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
	protected boolean isBindVariables() {
		return true;
	}

	@Override
	protected I3DbQuery getQueryUpdate(String queryName) throws PssInternalException {
		// Values are appended in a fixed order that the named query in QUERIES_FILE has to follow;
		// here the id goes last, after all the values.
		QuickBind quickBind = new QuickBind();
		quickBind.add(m_installation);
		quickBind.add(m_instance);
		quickBind.add(m_completed);
		quickBind.add(m_origin);
		// m_resource must be set before saving, since a null resource throws NullPointerException
		// here.
		quickBind.add(m_resource.getCode());
		quickBind.add(m_resource.getParameters().toStringWithSeparator(false));

		// With no error, two typed nulls keep the error code and error parameters positions, so
		// the values after them do not shift; the type names are given because a null carries no
		// type.
		if (m_error == null) {
			quickBind.add(null, "integer");
			quickBind.add(null, "string");
		} else {
			quickBind.add(m_error.getCode());
			quickBind.add(m_error.getParameters().toStringWithSeparator(false));
		}

		// Parses the stored string if that has not happened yet, so an item whose setup parameters
		// were never requested still writes them back.
		quickBind.add(getParametersDelayLoad().toStringWithSeparator(false));
		// The stored update time is the current time, not m_updateTime.
		quickBind.addTimeCurrent();
		quickBind.add(getId());

		I3DbQuery dbQuery;
		try {
			// Any failure while building the query is wrapped in a DatabaseException that logs the
			// bound values.
			dbQuery = new I3DbQuery(queryName, QUERIES_FILE, quickBind.getVariables());
		} catch (Exception e) {
			DatabaseException exception = new DatabaseException(e, "update failed");
			exception.addLogAdditionalParameter(quickBind);
			throw exception;
		}

		return dbQuery;
	}

	@Override
	protected I3DbQuery getQueryAdd(String queryName) throws PssInternalException {
		// Same values as getQueryUpdate, but the id comes first and two current-time values are
		// appended at the end.
		QuickBind quickBind = new QuickBind();
		quickBind.add(getId());
		quickBind.add(m_installation);
		quickBind.add(m_instance);
		quickBind.add(m_completed);
		quickBind.add(m_origin);
		quickBind.add(m_resource.getCode());
		quickBind.add(m_resource.getParameters().toStringWithSeparator(false));

		if (m_error == null) {
			quickBind.add(null, "integer");
			quickBind.add(null, "string");
		} else {
			quickBind.add(m_error.getCode());
			quickBind.add(m_error.getParameters().toStringWithSeparator(false));
		}

		quickBind.add(getParametersDelayLoad().toStringWithSeparator(false));
		quickBind.addTimeCurrent();
		quickBind.addTimeCurrent();

		I3DbQuery dbQuery;
		try {
			dbQuery = new I3DbQuery(queryName, QUERIES_FILE, quickBind.getVariables());
		} catch (Exception e) {
			DatabaseException exception = new DatabaseException(e, "add failed");
			exception.addLogAdditionalParameter(quickBind);
			throw exception;
		}

		return dbQuery;
	}

	@Override
	protected void fillObjectProperties(Parameters parameterList, boolean isDB) throws PssInternalException {
		// Unlike the queries, this writes m_updateTime as it is instead of the current time, and
		// converts completed with DbField.toIndication.
		parameterList.setParameter(INSTALLATION, m_installation.getId());
		parameterList.setParameter(INSTANCE, DbField.wrapNullable(m_instance, isDB));
		parameterList.setParameter(COMPLETED, DbField.toIndication(m_completed));
		parameterList.setParameter(ORIGIN, m_origin);
		parameterList.setParameter(RESOURCE_ID, m_resource.getCode());
		parameterList.setParameter(PARAMETERS, m_resource.getParameters().toStringWithSeparator(false));

		if (m_error == null) {
			// The error code null is wrapped unquoted, while the error parameters go through
			// wrapNullable with isDB, the same wrapping used for a present error.
			parameterList.setParameter(ERROR_RESOURCE_ID, DbField.wrapNullableNonQuated(null));
			parameterList.setParameter(ERROR_PARAMETERS, DbField.wrapNullable(null, isDB));
		} else {
			parameterList.setParameter(ERROR_RESOURCE_ID, m_error.getCode());
			parameterList.setParameter(ERROR_PARAMETERS, DbField.wrapNullable(m_error.getParameters().toStringWithSeparator(false), isDB));
		}

		parameterList.setParameter(SETUP_PARAMETERS, getParametersDelayLoad().toStringWithSeparator(false));
		parameterList.setParameter(UPDATE_TIME, DbField.toTime(m_updateTime));
	}

	/**
	 * Lazy parse: after loadObject stores the string, the first call parses it and clears the
	 * string, and later calls return that same object. If setParameters has already stored an
	 * object, the string is never parsed.
	 */
	private Parameters getParametersDelayLoad() throws PssInternalException {
		if (m_setupParametersDelayLoaded == null) {
			m_setupParametersDelayLoaded = Parameters.fromStringWithSeparator(m_setupParametersString);
			m_setupParametersString = null;
		}

		return m_setupParametersDelayLoaded;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> inputRow, UpdateVersion fromVersion) throws PssInternalException {
		// if the DB does not have this column, completed cannot be false
		m_completed = (new DbField(inputRow.get(COMPLETED))).getIndication();

		if (!isAtLeastVersion(fromVersion, "9.6.3.000")) {
			if (!m_completed) {
				throw new InfraException(11762 , "complete all action items");
			}
			return false;
		}

		m_updateTime = (new DbField(inputRow.get(UPDATE_TIME))).getTime();
		String installationId = inputRow.get(INSTALLATION);

		// Integer.parseInt throws NumberFormatException if the installation column is missing or
		// not numeric.
		m_installation = new DbInstallation(Integer.parseInt(installationId), false, true);

		String instanceId = inputRow.get(INSTANCE);
		if ((new DbField(instanceId)).isDbNull()) {
			m_instance = null;
		} else {
			m_instance = new DbInstance(Integer.parseInt(instanceId), false, true);
		}

		// Reads the same column as at the top of the method, so the value does not change.
		m_completed = (new DbField(inputRow.get(COMPLETED))).getIndication();
		m_origin = inputRow.get(ORIGIN);

		String resourceId = inputRow.get(RESOURCE_ID);
		String parameters = inputRow.get(PARAMETERS);
		// The resource code must be numeric; the error below is optional and stays null when its
		// code column is DB null.
		m_resource = new UiMessage(Integer.parseInt(resourceId), Parameters.fromStringWithSeparator(parameters));

		String errorResourceId = inputRow.get(ERROR_RESOURCE_ID);
		if ((new DbField(errorResourceId)).isDbNull()) {
			m_error = null;
		} else {
			String errorParameters = inputRow.get(ERROR_PARAMETERS);
			m_error = new UiMessage(Integer.parseInt(errorResourceId), Parameters.fromStringWithSeparator(errorParameters));
		}

		// Kept unparsed; getParametersDelayLoad turns it into Parameters on first use.
		m_setupParametersString = inputRow.get(SETUP_PARAMETERS);
		return true;
	}

	public void setInstallation(DbInstallation installation) throws PssInternalException {
		load();
		m_installation = installation;
	}

	public DbInstallation getInstallation() throws PssInternalException {
		load();
		return m_installation;
	}

	public void setInstance(DbInstance dbInstance) throws PssInternalException {
		load();
		m_instance = dbInstance;
	}

	public DbInstance getInstance() throws PssInternalException {
		load();
		return m_instance;
	}

	public void setCompleted(boolean completed) throws PssInternalException {
		load();
		m_completed = completed;
	}

	public boolean getCompleted() throws PssInternalException {
		load();
		return m_completed;
	}

	public void setOrigin(String origin) throws PssInternalException {
		load();
		m_origin = origin;
	}

	public String getOrigin() throws PssInternalException {
		load();
		return m_origin;
	}

	public void setResource(UiMessage resource) throws PssInternalException {
		load();
		m_resource = resource;
	}

	public UiMessage getResource() throws PssInternalException {
		load();
		return m_resource;
	}

	public long getUpdateTime() throws PssInternalException {
		load();
		return m_updateTime;
	}

	public void setUpdateTime(long updateTime) throws PssInternalException {
		load();
		m_updateTime = updateTime;
	}

	public void setErrorResource(UiMessage errorResource) throws PssInternalException {
		load();
		m_error = errorResource;
	}

	public UiMessage getErrorResource() throws PssInternalException {
		load();
		return m_error;
	}

	/**
	 * A null argument throws NullPointerException; the stripping below works on the stored object,
	 * not on the caller's argument.
	 */
	public void setParameters(Parameters parameters) throws PssInternalException {
		load();
		m_setupParametersDelayLoaded = parameters.deepClone();
		
		removeParameters();
	}

	private void removeParameters() throws PssInternalException {
		// Names are collected first and removed afterwards, so the collection is not changed while
		// it is being iterated.
		HashSet<String> parametersToRemove = new HashSet<>();
		// These fixed names are matched as whole names, for example "setup-xml-" only removes a
		// parameter named exactly that.
		parametersToRemove.add("setup-xml-");
		parametersToRemove.add("session-id");
		parametersToRemove.add("summary");
		parametersToRemove.add("recovered-instance-id-enabled");
		parametersToRemove.add("setup-client-machine");
		parametersToRemove.add("app-servers");
		
		for (Parameter parameter : m_setupParametersDelayLoaded.getParameters().values()) {
			if (isRemove(parameter)) {
				parametersToRemove.add(parameter.getName());
			}
		}

		for (String parameterName : parametersToRemove) {
			m_setupParametersDelayLoaded.removeParameter(parameterName);
			// Each name is removed both as given and upper-cased, so "summary" also removes an
			// entry named by EnhancedString.upper("summary").
			m_setupParametersDelayLoaded.removeParameter(EnhancedString.upper(parameterName));

		}
	}

	private boolean isRemove(Parameter parameter) throws PssInternalException {
		// A parameter is dropped if either check matches; the long-value check runs first.
		if (isRemoveLong(parameter)) {
			return true;
		}
		
		if (isRemoveSecurity(parameter)) {
			return true;
		}
		
		return false;
	}

	private boolean isRemoveSecurity(Parameter parameter) throws PssInternalException {
		// The oracle-dba password names are removed whatever the dbms-type is.
		if (parameter.getName().equals("oracle-dba-clear-password")) {
			return true;
		}
		
		if (parameter.getName().equals("oracle-dba-encrypted-password")) {
			return true;
		}
		
		String dbmsType = m_setupParametersDelayLoaded.getParameterValue("dbms-type", false);
		// The dbms-dba password names are removed only when dbms-type equals "oracle" exactly; for
		// example "Oracle" keeps them.
		if (dbmsType != null && ("oracle".equals(dbmsType))) {
			if (parameter.getName().equals("dbms-dba-encrypted-password")) {
				return true;
			}

			if (parameter.getName().equals("dbms-dba-clear-password")) {
				return true;
			}
		}
		
		return false;
	}

	private boolean isRemoveLong(Parameter parameter) {
		// Drops parameters still holding the placeholder text, plus every name starting with one
		// of the server-machine prefixes below.
		if (parameter.getValue().equals("--- this field should be updated by the user ---")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-flavor-")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-port-")) {
			return true;
		}

		if (parameter.getName().startsWith("server-machine-secured-protocol-")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-bind-listener-address-")) {
			return true;
		}

		if (parameter.getName().startsWith("server-machine-consumer-mode-")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-consume-target-")) {
			return true;
		}

		if (parameter.getName().startsWith("server-machine-ssl-")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-ssl-port-")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-use-jre-")) {
			return true;
		}
		
		if (parameter.getName().startsWith("server-machine-use-communication-relay-")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the stored object itself, so changes made by the caller go into what the next save
	 * writes.
	 */
	public Parameters getParameters() throws PssInternalException {
		load();
		return getParametersDelayLoad();
	}

	public static DbActionItem loadById(int id, boolean isMandatory) throws PssInternalException {
		DbActionItem dbActionItem = new DbActionItem(id, false);
		// loadObjectFromDb reads the row for this id; the result is cast back to DbActionItem.
		return (DbActionItem) dbActionItem.loadObjectFromDb(isMandatory);
	}

	/**
	 * load query with a variety of parameters
	 */
	private static DbActionItem loadByQuery(String queryName, QuickBind quickBind, boolean isMandatory) throws PssInternalException {
		I3DbQuery dbQuery;
		try {
			// Failures building the query are wrapped in a DatabaseException that logs the bound
			// values, as in the add and update queries.
			dbQuery = new I3DbQuery(queryName, QUERIES_FILE, quickBind.getVariables());
		} catch (Exception e) {
			DatabaseException exception = new DatabaseException(e, "load failed");
			exception.addLogAdditionalParameter(quickBind);
			throw exception;
		}

		// Only the first row is used; with no row the call returns null, or throws
		// DatabaseException naming the query and bound values when isMandatory is true.
		if (!dbQuery.skipToNextRow()) {
			if (isMandatory)
				throw new DatabaseException(null, "failed to locate action item by query " + queryName + " parameters:\n" + quickBind);

			return null;
		}

		// Only the id is taken from the row; the returned item is built unloaded, as in loadById.
		int id = dbQuery.getCurrentRowColumnValueAsInteger(ID);
		DbActionItem actionItem = new DbActionItem(id, false);
		return actionItem;
	}

	public static DbActionItem loadByInstallationInstanceAndResource(DbInstallation installation, DbInstance instance, UiMessage resource, boolean isMandatory) throws PssInternalException {
		// with instance
		QuickBind quickBind = new QuickBind();
		quickBind.add(installation);
		quickBind.add(resource.getCode());
		quickBind.add(resource.getParameters().toStringWithSeparator(false));
		// The instance is appended three times, so the named query receives it in three bind
		// positions.
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(instance);

		return loadByQuery("GetActionByInstallationInstanceAndResource", quickBind, isMandatory);
	}

	public static DbActionItem loadByInstallationInstanceResourceAndCompleted(DbInstallation installation, DbInstance instance, UiMessage resource, boolean completed, boolean isMandatory) throws PssInternalException {
		QuickBind quickBind = new QuickBind();
		quickBind.add(installation);
		quickBind.add(resource.getCode());
		quickBind.add(resource.getParameters().toStringWithSeparator(false));
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(completed);
		
		return loadByQuery("GetActionByInstallationInstanceResourceAndCompleted", quickBind, isMandatory);
	}

	public static DbActionItem loadByInstallationInstanceResourceOriginAndCompleted(DbInstallation installation, DbInstance instance, UiMessage resource, String origin, boolean completed, boolean isMandatory) throws PssInternalException {
		QuickBind quickBind = new QuickBind();
		quickBind.add(installation);
		quickBind.add(resource.getCode());
		quickBind.add(resource.getParameters().toStringWithSeparator(false));
		// Origin sits between the resource parameters and the three instance values, so the
		// query's placeholders must follow that order.
		quickBind.add(origin);
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(completed);
		
		return loadByQuery("GetActionByInstallationInstanceResourceOriginAndCompleted", quickBind, isMandatory);
	}

	public static DbActionItem loadByInstallationInstanceAndCompleted(DbInstallation installation, DbInstance instance, boolean completed, boolean isMandatory) throws PssInternalException {
		// with instance
		QuickBind quickBind = new QuickBind();
		// No resource here: the installation, then the instance three times, then the completed
		// flag.
		quickBind.add(installation);
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(instance);
		quickBind.add(completed);

		return loadByQuery("GetActionByInstallationInstanceAndCompleted", quickBind, isMandatory);
	}

	/**
	 * Calls load() before reading m_installation and m_instance, so an item that has not been
	 * loaded yet reads its row first.
	 */
	public String getNiceDescription() throws PssInternalException {
		load();
		// For id 7 the text starts "id (7), ", then the installation description, then a space and
		// the instance description only when an instance is set.
		String description = "id (" + getId() + ")" + ", ";
		description += m_installation.getNiceDescription();

		if (m_instance != null) {
			description += " " + m_instance.getNiceDescription();
		}

		return description;
	}

	public static void cleanDeleted() throws PssInternalException {
		// Delegates to DatabaseObject.cleanDeleted with this class's queries file.
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
