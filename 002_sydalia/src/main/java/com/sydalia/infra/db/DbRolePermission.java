/*
 * Grants a role one operation on one permission type within a context string. The key is the
 * composite string "roleId-typeId-operationId-context". A row constructor builds the role, the
 * type and the operation from the same joined row. Single records are fetched by all four parts
 * through the GetById query, while addFieldsForComplexId and fillObjectProperties supply the same
 * four values as the id parameters for the base class. Related objects are held as unloaded
 * instances built from their ids.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbRolePermission extends DatabaseObjectKeyString {
	private static final String QUERIES_FILE = "in_db_role_permission.xml";
	/**
	 * These column names double as row keys and parameter names, and they are the four parts of
	 * the composite key.
	 */
	private static String ROLE_ID = "RP_ROLE_ID";
	private static String PERMISSION_TYPE_ID = "RP_TYPE_ID";
	private static String PERMISSION_OPERATION_ID = "RP_OPERATION_ID";
	private static String CONTEXT = "RP_CONTEXT";
	private DbRole m_role;
	private DbPermissionType m_permissionType;
	private DbPermissionOperation m_permissionOperation;
	private String m_contextString;
	/**
	 * Starts false; isUserSpecificForAttachOld returns it.
	 */
	private boolean m_isMonitorViewForOldAttach = false;

	public DbRolePermission(String id, boolean addMode) {
		super(id, addMode);
	}
	
	public DbRolePermission(DbRole role, DbPermissionType permissionType, DbPermissionOperation permissionOperation, 
			String contextString, boolean addMode) {
		// Key example: role 5, type 2, operation 7 and context "ALL" give "5-2-7-ALL". A null
		// context yields "5-2-7-null" through string concatenation. The role, type and operation
		// must be non-null.
		super(role.getId() + "-" + permissionType.getId() + "-" + permissionOperation.getId() + "-" + contextString, addMode);
		m_role = role;
		m_permissionType = permissionType;
		m_permissionOperation = permissionOperation;
		m_contextString = contextString;
	}
	
	public DbRolePermission(HashMap<String, String> row) throws PssInternalException {
		super(row, "");
		// Role, type and operation are all built from the same row with an empty prefix, so the
		// row must carry each one's columns.
		m_role = new DbRole(row);
		m_permissionType = new DbPermissionType(row);
		m_permissionOperation = new DbPermissionOperation(row);
	
		// Same key format as the other constructor; StringBuffer appends a null context as "null".
		StringBuffer key = new StringBuffer();
		key.append(m_role.getId()).append('-').append(m_permissionType.getId()).append('-').append(m_permissionOperation.getId()
				).append('-').append(m_contextString);
		setKey(key.toString());
	}
	
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		// With no single id column, all four key parts from fillObjectProperties act as the id
		// parameters.
		fillObjectProperties(queryParameters, true);
	}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		// isForDb is ignored: the four key parts are always the only values written.
		properties.setParameter(ROLE_ID, m_role.getId());
		properties.setParameter(PERMISSION_TYPE_ID, m_permissionType.getId());
		properties.setParameter(PERMISSION_OPERATION_ID, m_permissionOperation.getId());
		properties.setParameter(CONTEXT, m_contextString);
	}

	protected String getQueriesFile() {
		return QUERIES_FILE;
	}
	
	protected boolean isUpdatable() {
		return true;
	}

	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// Each related object is rebuilt unloaded from its id; Integer.parseInt throws
		// NumberFormatException if a column is missing or not numeric.
		String roleId = dbResult.get(ROLE_ID);
		m_role = new DbRole(Integer.parseInt(roleId), false);
		
		String permissionTypeId = dbResult.get(PERMISSION_TYPE_ID);
		m_permissionType = new DbPermissionType(Integer.parseInt(permissionTypeId), false);
		
		String permissionOperationId = dbResult.get(PERMISSION_OPERATION_ID);
		m_permissionOperation = new DbPermissionOperation(Integer.parseInt(permissionOperationId), false);
		
		m_contextString = dbResult.get(CONTEXT);
		return true;
	}
	
	public boolean isUserSpecificForAttachOld() {
		// Unlike the other getters, this one does not call load().
		return m_isMonitorViewForOldAttach;
	}
	
	public DbRole getRole() throws PssInternalException {
		this.load();
		return m_role;
	}

	public DbPermissionType getPermissionType() throws PssInternalException {
		this.load();
		return m_permissionType;
	}
	
	public DbPermissionOperation getPermissionOperation() throws PssInternalException {
		this.load();
		return m_permissionOperation;
	}
	
	public String getContextString() throws PssInternalException {
		this.load();
		return m_contextString;
	}
	
	public void setRole(DbRole role) throws PssInternalException {
		this.load();
		m_role = role;
	}

	public void setPermissionType(DbPermissionType permissionType) throws PssInternalException {
		this.load();
		m_permissionType = permissionType;
	}
	
	public void setPermissionOperation(DbPermissionOperation permissionOperation) throws PssInternalException {
		this.load();
		m_permissionOperation = permissionOperation;
	}
	
	public void setContextString(String contextString) throws PssInternalException {
		this.load();
		m_contextString = contextString;
	}
	
	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

	private static DbRolePermission loadByQuery(String queryName, Parameters parameters, boolean mandatory) throws PssInternalException {			
		// The named parameters from load() bind the query, and only the first row is used.
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
		if (!query.skipToNextRow()) {
			// A mandatory miss throws an InfraException whose message includes the parameters'
			// text; a non-mandatory miss returns null.
			if (mandatory) {
				InfraException e = new InfraException(null, "role permission not found\n" + parameters);
				throw e;
			}
			else {
				return null;
			}			
		}

        // The object is rebuilt from the row's four columns instead of through loadObjectFromDb,
        // so it comes back in non-add mode with its key set and its related objects unloaded.
        int roleId = query.getCurrentRowColumnValueAsInteger(ROLE_ID);
        int permissionTypeId = query.getCurrentRowColumnValueAsInteger(PERMISSION_TYPE_ID);
        int permissionOperationId = query.getCurrentRowColumnValueAsInteger(PERMISSION_OPERATION_ID);
        String context = query.getCurrentRowColumnValue(CONTEXT);
        
        DbRole role = new DbRole(roleId, false);
        DbPermissionType permissionType = new DbPermissionType(permissionTypeId, false);
        DbPermissionOperation permissionOperation = new DbPermissionOperation(permissionOperationId, false);
		DbRolePermission rolePermission = new DbRolePermission(role, permissionType, permissionOperation, context, false);
		return rolePermission;
	}
	
	public static DbRolePermission load(DbRole role, DbPermissionType permissionType, DbPermissionOperation permissionOperation, String context, boolean mandatory) throws PssInternalException {
		// All four parts are required; role, type and operation must be non-null because getId is
		// called on each.
		Parameters parameters = new Parameters();
		
		parameters.setParameter(ROLE_ID, role.getId());
		parameters.setParameter(PERMISSION_TYPE_ID, permissionType.getId());
		parameters.setParameter(PERMISSION_OPERATION_ID, permissionOperation.getId());
		parameters.setParameter(CONTEXT, context);
		
		return loadByQuery("GetById", parameters, mandatory);
	}
}
