package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.ObjectToXml;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Base class for database table objects
 */

public abstract class DatabaseObject implements ObjectToXml {
    protected static final String BACKWARD_COMPATIBLE_SUFFIX = "_new.xml";
    protected static final String QUERY_ADD = "AddNew";
    private static final String CLASS = "class";

    /**
     * Determines whether in add/update/delete operation may be performed
     * @return whether in add/update/delete operation may be performed
     */
    protected abstract boolean isUpdatable();

    protected abstract String getQueriesFile();

    /**
     * Load the object from a given dbResult parameters
     */
    protected abstract boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException;

    /**
     * @return whether queries use bind variables
     */
    protected boolean isBindVariables() {
        return false;
    }


    /**
     * fill the parameters with the object values
     */
    protected abstract void fillObjectProperties(Parameters props, boolean isForDb) throws PssInternalException;


    private void fillObjectPropertiesAndUpdateCache(boolean isForDb) throws PssInternalException {
        m_properties = new Parameters();
        fillObjectProperties(m_properties, isForDb);
    }

    /**
     * whether the data was loaded
     */
    private boolean m_dataLoaded = false;

    /**
     * object ID. can be null. must be not null before accessing
     * the database (i.e. retrieving or updating etc.).
     */
    private Object m_key = null;

    /**
     * whether the current operation is adding the object
     */
    private boolean m_addMode;

    private boolean m_includeDeleted;

    private Parameters m_properties = null;


    /**
     * Constructor to be used when loading all objects, so each object does not need to
     * connect to the database on its own.
     *
     * @throws PssInternalException
     */


    public DatabaseObject(HashMap<String, String> dbResult, String parametersPrefix) throws PssInternalException {
        m_addMode = false;
        // The row is read through the given prefix, and the object counts as loaded at once, so
        // load() never goes to the database for it.
        loadObjectFromMemory(dbResult, parametersPrefix);
        m_dataLoaded = true;
    }

    /**
     * constructor
     */

    public DatabaseObject(Object key, boolean addMode) {
        this(key, addMode, false);
    }

    /**
     * constructor
     */

    public DatabaseObject(Object key, boolean addMode, boolean includeDeleted) {
        m_key = key;
        m_addMode = addMode;
        m_includeDeleted = includeDeleted;
    }

    /**
     * clone this object to a different one.
     * it will load data at most once.
     */

    public synchronized void clone(DatabaseObject dest) throws PssInternalException {
        load();
        fillObjectPropertiesAndUpdateCache(false);
        // The destination is filled from this object's values (not the database form) with no
        // source version, so every version check in loadObject passes.
        dest.loadObject(m_properties, null);
        // Copying the flag keeps dest from later reloading over the cloned values; in add mode it
        // stays false and load() still skips.
        dest.m_dataLoaded = m_dataLoaded;
    }

    /**
     * load the object from Parameters. convert to dbResult
     */

    private boolean loadObject(Parameters params, UpdateVersion fromVersion) throws PssInternalException {
        // Each parameter's name and value become one map entry; a later duplicate name overwrites
        // an earlier one.
        return loadObject(convertParametersToDbResult(params), fromVersion);
    }

    /**
     * convert Parameters to dbResult
     */

    private HashMap<String, String> convertParametersToDbResult(Parameters params) {
        HashMap<String, String> dbResult = new HashMap<String, String>();
        for (Parameter param : params.getParameters().values()) {
            String key = param.getName();
            String value = param.getValue();
            dbResult.put(key, value);
        }
        return dbResult;
    }

    /**
     * @return the name of the id field in the table. normally this is the column ID
     */

    protected String getIdField() {
        return "ID";
    }

    /**
     * whether a certain fromVersion is at least the stated version.
     *
     * @param fromVersion  a certain version
     * @param objectVersion version to be checked
     * @return returns true if fromVersion>=objectVersion. if fromVersion is null return true
     */
    protected boolean isAtLeastVersion(UpdateVersion fromVersion, String objectVersion) throws PssInternalException {
        // A null version means the data is current, so every field is accepted. For example "5.0"
        // against an object version "4.5" gives true.
        boolean laterVersion = fromVersion == null || fromVersion.isHigherOrEqualThan(new UpdateVersion(objectVersion));
        return laterVersion;
    }

    /**
     * flag for a dummy object
     */
    private boolean m_dummyObject = false;

    /**
     * use this flag to prevent an object from being loaded from the database
     */
    public void setDummyObject(boolean dummyObject) {
        m_dummyObject = dummyObject;
    }

    /**
     * override if the ID is not a simple field. used for get by id and delete
     *
     * @throws PssInternalException
     */

    protected void addFieldsForComplexId(Parameters params) throws PssInternalException {
// by default do nothing
    }

    /**
     * load table object by its key from the database. if mustExist is true
     * and the id cannot be found an exception will be thrown, otherwise
     * null is returned.
     */

    protected DatabaseObject loadObjectFromDb(boolean mustExist) throws PssInternalException {
        final HashMap<String, String> properties = getPropertiesFromDb(mustExist);
        if (properties == null) {
            return null;
        }
        loadObject(properties, null);
        return this;
    }

    /**
     * Sets the key
     */
    protected void setKey(Object key) throws PssInternalException {
        m_key = key;
    }


    /**
     * load table object from the given in-memory row, reading
     * the fields with the given prefix.
     */

    protected DatabaseObject loadObjectFromMemory(HashMap<String, String> db, String parametersPrefix) throws PssInternalException {
        // Every lookup goes through the prefix, so both the key and the fields are read from the
        // same prefixed columns.
        final WrappedPrefixHashMap<String, String> prefixDb = new WrappedPrefixHashMap<String, String>(db, parametersPrefix);
        // The key is read before the fields so loadObject can already use getKey().
        loadObjectFromMemoryKey(prefixDb);
        loadObject(prefixDb, null);
        return this;
    }

    /**
     * Loads the key from the given map.
     * @param prefixDb the map with the data
     * @throws PssInternalException
     */
    protected void loadObjectFromMemoryKey(HashMap<String, String> prefixDb) throws PssInternalException {
        m_key = prefixDb.get(getIdField());
    }


    /**
     * return a HashMap<String,String> from a database query named "GetById" on this table's object id.
     * set mustExist to true, so if the id cannot be found an exception will be thrown.
     * otherwise if id not found null is returned.
     *
     * @throws PssInternalException
     */

    private HashMap<String, String> getPropertiesFromDb(boolean mustExist) throws PssInternalException {
        try {
            final I3DbQuery query = getQueryById("GetById");
            // An empty result means the id is absent; only mustExist turns that into an error,
            // otherwise the caller gets null.
            if (!query.skipToNextRow()) {
                if (mustExist) {
                    throw new DatabaseException(null, new StringBuffer().append("object id (").append(getKey()).append(") not found in INFRA DB").toString());
                }
                return null;
            }
            return query.getCurrentRowValues();
        } catch (RetrieverException e) {
            throw new DatabaseException(e, new StringBuffer().append("error loading object by id (").append(getKey()).append(")").toString());
        }

    }

    /**
     * Creates I3DbQuery for the query with the given name, bound to this object's id.
     */
    protected I3DbQuery getQueryById(String queryName) throws PssInternalException {
        // With bind variables the key is bound as an int alone, so addFieldsForComplexId is not
        // applied on that path and a string key goes through addAsInt.
        if (isBindVariables()) {
            final QuickBind quickBind = new QuickBind();
            quickBind.addAsInt(getKey());
            final I3DbQuery query = new I3DbQuery(queryName, getQueriesFile(), quickBind.getVariables());
            return query;
        } else {
            final Parameters params = new Parameters();
            // getKey() must not be null here, or this throws NullPointerException.
            params.setParameter(getIdField(), getKey().toString());
            addFieldsForComplexId(params);
            final I3DbQuery query = new I3DbQuery(queryName, getQueriesFile(), params);
            return query;
        }

    }


    /**
     * @return the object's key. can be null
     */

    public Object getKey() {
        return m_key;
    }

    /**
     * load the object from the database if its not yet loaded
     */

    public void load() throws PssInternalException {
        // Objects being added or marked dummy are never read from the database, and a loaded
        // object is read at most once.
        if (!m_dataLoaded && !m_addMode && !m_dummyObject) {
            if (m_key == null) {
                throw new DatabaseException(null, "object key not initialized");
            }
            loadObjectFromDb(true);
            m_dataLoaded = true;
        }
    }

    /**
     * will update the record.
     * loads the object first if its not yet loaded.
     *
     * @throws PssInternalException
     */

    public synchronized void update() throws PssInternalException {
        checkUpdatable();
        load();
        // The cache is rebuilt in database form on every update, so the query sees the current
        // field values.
        fillObjectPropertiesAndUpdateCache(true);
// make sure the id is always passed to the query
        m_properties.setParameter(getIdField(), getKey().toString());
        try {
            final I3DbQuery query = getQueryUpdate("UpdateById");
            // Zero affected rows means no row has this id; the update is reported as a failure
            // with the values logged.
            if (query.countAffectedRows() == 0) {
                DatabaseException e = new DatabaseException(null, new StringBuffer().append("failed updating object. id (").append(getKey()).append(") not found in INFRA DB").toString());
                e.addLogAdditionalParameter(m_properties);
                throw e;
            }
        } catch (RetrieverException e) {
            DatabaseException DbException = new DatabaseException(e, new StringBuffer().append("error updating object by id (").append(getKey()).append(")").toString());
            DbException.addLogAdditionalParameter(m_properties);
            throw DbException;
        }

    }

    /**
     * Creates I3DbQuery for the query with the given name for update method.
     */
    protected I3DbQuery getQueryUpdate(String queryName) throws PssInternalException {
        final I3DbQuery query = new I3DbQuery(queryName, getQueriesFile(), m_properties);
        return query;
    }

    /**
     * checks whether the update operation is allowed
     */

    private void checkUpdatable() throws PssInternalException {
        if (!isUpdatable()) {
            throw new DatabaseException(null, "table is not allowed for update operations");
        }
    }

    /**
     * will insert the record
     *
     * @throws PssInternalException
     */

    public void add() throws PssInternalException {
        add(QUERY_ADD);
    }

    /**
     * will insert the record using the given query
     *
     * @throws PssInternalException
     */

    protected synchronized void add(String queryName) throws PssInternalException {
        checkUpdatable();
        fillObjectPropertiesAndUpdateCache(true);
        // Unlike update(), no load() happens first; the key must be set before adding.
        m_properties.setParameter(getIdField(), getKey().toString());
        try {
            final I3DbQuery query = getQueryAdd(queryName);
            if (query.countAffectedRows() == 0) {
                DatabaseException e = new DatabaseException(null, new StringBuffer().append("failed adding object. id (").append(getKey()).append(") not found in INFRA DB").toString());
                e.addLogAdditionalParameter(m_properties);
                throw e;
            }
        } catch (RetrieverException e) {
            DatabaseException DbException = new DatabaseException(e, new StringBuffer().append("error adding object id (").append(getKey()).append(")").toString());
            DbException.addLogAdditionalParameter(m_properties);
            throw DbException;
        }
    }

    /**
     * Creates I3DbQuery for the query with the given name for insert method.
     */
    protected I3DbQuery getQueryAdd(String queryName) throws PssInternalException {
        final I3DbQuery query = new I3DbQuery(queryName, getQueriesFile(), m_properties);
        return query;
    }

    /**
     * will delete the record logically
     */
    public void delete() throws PssInternalException {
       delete(true);
    }

    /**
     * Indicates whether the object's ID is unique or can identify more then one object
     * @return whether the object's ID is unique
     */
    protected boolean isUniqueKey() {
        return true;
    }

    /**
     * will delete the record.
     *
     * @param logical will mark the field with a the deleted flag (soft delete) unless false
     */
    public synchronized void delete(boolean logical) throws PssInternalException {
        checkUpdatable();
        Object key = getKey();
        if (key == null) {
            // Without a key the whole object's values identify the row.
            fillObjectPropertiesAndUpdateCache(true);
        } else {
            m_properties = new Parameters();
            m_properties.setParameter(getIdField(), key.toString());
        }
        // Complex keys add their extra id fields on both paths.
        addFieldsForComplexId(m_properties);

        String queryName = "DeleteById";
        if (!logical) {
            queryName = "RealDeleteById";
        }
        try {
            final I3DbQuery query = getQueryDelete(queryName);
            // A non-unique key may legally match no rows, so only unique keys treat zero rows as
            // an error.
            if (query.countAffectedRows() == 0 && isUniqueKey()) {
                DatabaseException e = new DatabaseException(null, new StringBuffer().append("failed deleting object. id (").append(getKey()).append(") not found in INFRA DB").toString());
                throw e;
            }
        } catch (RetrieverException e) {
            DatabaseException DbException = new DatabaseException(e, new StringBuffer().append("error deleting object id (").append(getKey()).append(")").toString());
            throw DbException;
        }
    }

    /**
     * Creates I3DbQuery for the query with the given name for delete method.
     */
    protected I3DbQuery getQueryDelete(String queryName) throws PssInternalException {
        final I3DbQuery query = new I3DbQuery(queryName, getQueriesFile(), m_properties);
        return query;
    }

    /**
     * two objects are considered equal if their keys are equals.
     */

    public boolean equals(Object obj) {
        // Comparing with a non-DatabaseObject throws ClassCastException, and a null key throws
        // NullPointerException.
        return equals((DatabaseObject) obj);
    }

    /**
     * two objects are considered equal if their keys are equals.
     */

    public boolean equals(DatabaseObject module) {
        return m_key.equals(module.m_key);
    }

    /**
     * to be equal, hash code must be the same
     */

    public int hashCode() {
        // Consistent with equals: both depend only on the key, so the key must not be null.
        return m_key.hashCode();
    }

    /**
     * @return the object key as a string
     */

    public String toString() {
        return m_key.toString();
    }

    /**
     * @return object description
     */
    public String getNiceDescription() throws PssInternalException {
        String result = new StringBuffer().append("object key ").append(m_key.toString()).toString();
        if (m_includeDeleted) {
            result = new StringBuffer().append(result).append("(include deleted)").toString();
        }
        return result;
    }

    /**
     * will add or update the object record. to check if the object already exists
     * will try and load it from the database, and if it fails, will add it.
     * if if can be loaded, will call update().
     */
    public boolean addOrUpdate() throws PssInternalException {
        return addOrUpdateIfRequired(true);
    }


    /**
     * will add the object record to the database if it doesn't exist
     * and do nothing otherwise
     *
     * @return true if the record was added or false if it was already there
     */
    public boolean addIfNotExist() throws PssInternalException {
        return addOrUpdateIfRequired(false);
    }


    private boolean addOrUpdateIfRequired(boolean update) throws PssInternalException {
        // Existence is checked with a fresh query, not load(), so a cached object is still checked
        // against the database.
        final HashMap<String, String> properties = getPropertiesFromDb(false);
        if (properties == null) {
            add();
            return true;
        } else {
            if (update) {
                update();
            }
        }
        // Returns true only when a row was inserted; an update returns false.
        return false;
    }

    /**
     * Copies all properties from the given object to this object.
     */
    public synchronized void copyProperties(DatabaseObject from) throws PssInternalException {
        from.fillObjectPropertiesAndUpdateCache(false);
        for (Parameter param : from.m_properties.getParameters().values()) {
            // Values are cleaned before loading, as the xml path does, so quotes and "NULL"
            // markers do not reach loadObject.
            fixParameter(param);
        }
        loadObject(from.m_properties.getSimpleMap(), null);
        // The copied values count as loaded so a later load() does not overwrite them.
        m_dataLoaded = true;
    }

    /**
     * Returns the class name for the xml
     */
    protected String getClassForXml() {
        return getClass().getName();
    }

    /**
     * produce an xml element for this object
     */

    public synchronized Element toXml(XmlSyntax xmlSyntax) throws PssInternalException {
        load();
        fillObjectPropertiesAndUpdateCache(false);
        // The key is written under the id field so fromXml can restore it.
        if (m_key != null) {
            m_properties.setParameter(getIdField(), m_key.toString());
        }
        for (Parameter param : m_properties.getParameters().values()) {
            fixParameter(param);
        }
        Element result = ParametersXml.toXml(m_properties, "row", xmlSyntax);
        result.setAttribute(CLASS, getClassForXml());
        return result;
    }

    /**
     * Fixes the parameter so it will be written smoothly into the xml, and can later be read smoothly.
     *
     * @param param the parameter to fix
     */
    private void fixParameter(Parameter param) throws PssInternalException {
        if (param.getValue() == null) {
            // Null becomes "" before the string checks below, so they never see null.
            param.setValue("");
        }
        // One pair of surrounding single quotes is stripped, e.g. "'abc'" becomes "abc". A lone
        // "'" also matches and would fail in substring.
        if (param.getValue().startsWith("'") && param.getValue().endsWith("'")) {
            String value = param.getValue();
            value = value.substring(1, value.length() - 1);
            param.setValue(value);
        }
        // The database "NULL" marker, also after unquoting, becomes "" in the xml.
        if (param.getValue().equals("NULL")) {
            param.setValue("");
        }
    }

    /**
     * Produce an object from xml
     */
    public static DatabaseObject fromXml(Element xml, UpdateVersion fromVersion) throws PssInternalException {
        String className = xml.getAttributeValue(CLASS);
        try {
            DatabaseObject obj = createObject(className);
            Parameters params = ParametersXml.produce(xml, false, "never found");
            String strKey = params.getParameterValue(obj.getIdField(), false);
            // The key type follows the base class; an integer key that is missing or not numeric
            // ends as a DatabaseException from the catch below.
            if (obj instanceof DatabaseObjectKeyString) {
                obj.m_key = strKey;
            } else {
                obj.m_key = new Integer(strKey);
            }
            // loadObject may reject the row, for example for its source version, and then no
            // object is returned.
            if (!obj.loadObject(params, fromVersion)) {
                return null;
            }
// not calling obj.load() since this object is already loaded...
            obj.m_dataLoaded = true;
            return obj;
        } catch (Exception e) {
            throw new DatabaseException(e, new StringBuffer().append("error for class ").append(className).toString());
        }
    }

    /**
     * Creates an instance of object with the given class
     */
    private static DatabaseObject createObject(String className) throws PssInternalException {
        // Only the simple class name is kept, so the xml is read back with classes from this
        // package.
        className = convertClassName(className);
        try {
            final Class oClass = Class.forName(className);
            Class oClass1 = oClass;
            // The superclasses are walked until a key base class is found; the placeholder key is
            // replaced by fromXml. A class with neither base class reaches Object, whose
            // superclass is null, and fails with an exception.
            do {
                oClass1 = oClass1.getSuperclass();
                if (oClass1.equals(DatabaseObjectKeyString.class)) {
                    final Constructor con = oClass.getConstructor(new Class[] { String.class, boolean.class });
                    final DatabaseObject obj = (DatabaseObject) con.newInstance(new Object[] { "0", false });
                    return obj;
                } else if (oClass1.equals(DatabaseObjectKeyInteger.class)) {
                    final Constructor con = oClass.getConstructor(new Class[]{int.class, boolean.class});
                    final DatabaseObject obj = (DatabaseObject) con.newInstance(new Object[]{0, false});
                    return obj;
                }
            }while(true);
        } catch (Exception e) {
            throw new DatabaseException(e, new StringBuffer().append("failed creating class ").append(className).toString());
        }
    }

    /**
     * Converts the given class name to the class with the same simple name in this package
     */
    private static String convertClassName(String className) throws PssInternalException {
        // For example "a.b.Table" gives "Table", then "com.sydalia.infra.db.Table". A name with no
        // dot is kept whole.
        final String suffix = className.substring(className.lastIndexOf(".") + 1);
        final String myClassName = DatabaseObject.class.getName();
        final String myClassPrefix = myClassName.substring(0, myClassName.lastIndexOf("."));
        className = new StringBuffer().append(myClassPrefix).append(".").append(suffix).toString();
        return className;
    }

    /**
     * @return the value of the given fields from the object
     */
    public synchronized String getFieldValue(String fieldName) throws PssInternalException {
        load();
        // The cache is rebuilt in database form on every call, so the value follows the current
        // fields whatever delete, toXml or clone left in it.
        fillObjectPropertiesAndUpdateCache(true);
        return m_properties.getParameterValue(fieldName, true);
    }

    /**
     * Cleans soft deleted records from the given table
     * @param queriesFile the file containing the queries
     */
    public static void cleanDeleted(String queriesFile) throws PssInternalException {
        I3DbQuery.runAndCheck("CleanDeleted", queriesFile);
    }


    /**
     * Returns true if the given value is null, empty or "NULL"
     */
    protected boolean isNull(String value) {
        // Case does not matter for "NULL", so "null" also counts as null.
        return (value == null || value.length() == 0) || value.equalsIgnoreCase("NULL");
    }

    public Parameters getProperties(boolean isForDb) throws PssInternalException {
        // Each call rebuilds the cache, and the returned object is the cache itself.
        fillObjectPropertiesAndUpdateCache(isForDb);
        return m_properties;
    }

    public boolean isAddMode() {
        return m_addMode;
    }
}
