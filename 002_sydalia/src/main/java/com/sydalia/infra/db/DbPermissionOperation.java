package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbPermissionOperation extends DatabaseObjectKeyInteger {

    private static final String QUERIES_FILE = "in_db_permission_operation.xml";

    public static final String ID = "PERMISSION_OPERATION_ID";
    private static final String NAME = "PERMISSION_OPERATION_NAME";

    private String m_name;
    

    public DbPermissionOperation(int id, boolean addMode) {
        super(id, addMode);
    }

    public DbPermissionOperation(String name) throws PssInternalException {
        // A new operation takes a fresh id and is created in add mode, so it is inserted rather
        // than looked up.
        super(getNewId(), true);
        m_name = name;
    }

    public DbPermissionOperation(HashMap<String, String> row) throws PssInternalException {
        super(row, "");
    }

    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // Only the name is written; the id is handled by the key class through getIdField().
        properties.setParameter(NAME, m_name);
    }

    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    @Override
    protected boolean isUpdatable() {
        // Reports the table as updatable, yet update() below always throws, so existing rows can
        // only be added or loaded, never changed.
        return true;
    }

    @Override
    public synchronized void update() throws PssInternalException {
        // Any attempt to modify a stored operation fails with a DatabaseException.
        throw new DatabaseException(null, "table rows are not allowed for update operations");
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        m_name = dbResult.get(NAME);
        return true;
    }

    /**
     * get ID column name
     */
    @Override
    protected String getIdField() {
        return ID;
    }

    /** 
     * get the operation name
     * @return the operation name
     * @throws PssInternalException
     */
    public String getName() throws PssInternalException {
        load();
        return m_name;
    }

    private static Integer findIdByName(String name) throws PssInternalException {
        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(NAME, name);
            I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
            // Returns null when no row matches the name, letting loadByName decide between null
            // and an exception.
            if (query.skipToNextRow() == false) {
                return null;
            }
            String id = query.getCurrentRowColumnValue(ID);
            // The id column arrives as text; a non-numeric value throws NumberFormatException.
            return new Integer(id);
        } catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading permission operation by name '" + name + "'");
        }
    }
    /** 
     * Load an dbPermissionOperation by operationName
     * @param name the name of the permissionOperation
     * @param mandatory the flag to determine if load should throw exception if row was not found
     * @return loaded permOperation or null (of not found and not mandatory)
     * @throws PssInternalException
     */
    public static DbPermissionOperation loadByName(String name, boolean mandatory) throws PssInternalException {
        Integer id = findIdByName(name);
        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "permission operation '" + name + "' not found in INFRA DB");
            } else {
                return null;
            }
        } else {
            // The object is created unloaded; its name is read on first access through load().
            return new DbPermissionOperation(id.intValue(), false);
        }
    }

    /** 
     * Load an dbOperation by database Id
     * @param id the db id for the operation
     * @param mandatory the flag to determine if load should throw exception if row was not found
     * @return loaded operation or null (of not found and not mandatory)
     * @throws PssInternalException
     */

    public static DbPermissionOperation loadById(int id, boolean mandatory) throws PssInternalException {
        DbPermissionOperation operation = new DbPermissionOperation(id, false);
        // Returns null or throws when the row is missing, depending on mandatory.
        return (DbPermissionOperation) operation.loadObjectFromDb(mandatory);
    }

    /** 
     * Load an dbPermissionOperation by string operationId
     * @param id the db id for the operation
     * @param mandatory the flag to determine if load should throw exception if row was not found
     * @return loaded operation or null (of not found and not mandatory)
     * @throws PssInternalException
     */
    public static DbPermissionOperation loadById(String id, boolean mandatory) throws PssInternalException {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric id string.
        return loadById(Integer.parseInt(id), mandatory);
    }
    
    /*******************
     ** clean functionality **
     *******************/

    public static void cleanDeleted() throws PssInternalException {
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }


}
