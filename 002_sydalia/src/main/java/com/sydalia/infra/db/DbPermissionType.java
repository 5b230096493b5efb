package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbPermissionType extends DatabaseObjectKeyInteger {

    private static final String QUERIES_FILE = "in_db_permission_type.xml";

    public static final String ID = "PERMISSION_TYPE_ID";
    private static final String NAME = "PERMISSION_TYPE_NAME";

    private String m_name;
    

    public DbPermissionType(int id, boolean addMode) {
        super(id, addMode);
    }

    public DbPermissionType(String name) throws PssInternalException {
        // A new type gets a fresh id and is created in add mode, so saving inserts a row.
        super(getNewId(), true);
        m_name = name;
    }

    public DbPermissionType(HashMap<String, String> row) throws PssInternalException {
        super(row, "");
    }

    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // Only the name is stored as a property; the id column is supplied through getIdField().
        properties.setParameter(NAME, m_name);
    }

    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    @Override
    protected boolean isUpdatable() {
        // The table is reported as updatable, but update() always throws, so stored types cannot
        // be changed.
        return true;
    }

    @Override
    public synchronized void update() throws PssInternalException {
        throw new DatabaseException(null, "table rows are not allowed for update operations");
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        m_name = dbResult.get(NAME);
        return true;
    }

    /**
     * get the type name
     */
    public String getName() throws PssInternalException {
        load();
        return m_name;
    }

    @Override
    protected String getIdField() {
        return ID;
    }

    private static Integer findIdByName(String name) throws PssInternalException {
        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(NAME, name);
            I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
            // No matching name yields null instead of an error.
            if (query.skipToNextRow() == false) {
                return null;
            }
            String id = query.getCurrentRowColumnValue(ID);
            // The id comes back as a string; non-numeric text throws NumberFormatException.
            return new Integer(id);
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading permission type by name '" + name + "'");
        }
    }
    /** 
     * Load an dbPermissionType by typeName
     * @param name the name of the Type
     * @param mandatory the flag to determine if load should throw exception if row was not found
     * @return loaded type object or null (of not found and not mandatory)
     * @throws PssInternalException
     */
    public static DbPermissionType loadByName(String name, boolean mandatory) throws PssInternalException {
        Integer id = findIdByName(name);
        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "permission type '" + name + "' not found in INFRA DB");
            } else {
                return null;
            }
        } else {
            // Returned unloaded; fields are filled lazily by load() on first getter call.
            return new DbPermissionType(id.intValue(), false);
        }
    }
    
    /** 
     * Load an dbPermissionType by database Id
     * @param id the db id for the Type
     * @param mandatory the flag to determine if load should throw exception if row was not found
     * @return loaded type object or null (of not found and not mandatory)
     * @throws PssInternalException
     */

    public static DbPermissionType loadById(int id, boolean mandatory) throws PssInternalException {
        DbPermissionType type = new DbPermissionType(id, false);
        // With mandatory false a missing row gives null; with true it throws.
        return (DbPermissionType) type.loadObjectFromDb(mandatory);
    }

    /** 
     * Load an dbPermissionType by string typeId
     * @param id the db id for the Type
     * @param mandatory the flag to determine if load should throw exception if row was not found
     * @return loaded type object or null (of not found and not mandatory)
     * @throws PssInternalException
     */
    public static DbPermissionType loadById(String id, boolean mandatory) throws PssInternalException {
        // A null or non-numeric id string throws NumberFormatException before any query runs.
        return loadById(Integer.parseInt(id), mandatory);
    }
    
    /*******************
     ** clean functionality **
     *******************/

    public static void cleanDeleted() throws PssInternalException {
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }


}
