/*
 * Stores roles, each with a name and a scope, as integer-keyed database objects whose SQL lives in
 * one XML query file. A lookup by name first runs GetIdByName to find the id and then returns an
 * unloaded DbRole for it. A lookup by id goes through loadObjectFromDb. Accessors call load()
 * before touching fields, and two helpers reach the role's permissions and its user assignments.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbRole extends DatabaseObjectKeyInteger {
	private final static String QUERIES_FILE = "in_db_role.xml";
	public final static String ID = "ROLE_ID";
	public final static String NAME = "ROLE_NAME";
	public final static String SCOPE = "ROLE_SCOPE";
	/**
	 * This field holds the Role's name.
	 */
	private String m_name;

	/**
	 * This field holds the Role scope.
	 */
	private String m_scope;

	public DbRole(int id, boolean addMode) {
		super(id, addMode);
	}
	
	public DbRole(String name, String scope) throws PssInternalException {
		// getNewId() supplies the id and addMode is true, so this builds a role that has no row
		// yet.
		super(getNewId(), true);
		m_name = name;
		m_scope = scope;
	}

	public DbRole(HashMap<String, String> row) throws PssInternalException {
		// The row is read with an empty prefix, so its keys are the bare ROLE_ columns;
		// DbRolePermission passes its joined row here.
		super(row, "");
	}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(NAME, m_name);
		properties.setParameter(SCOPE, m_scope);
	}

	protected String getQueriesFile() {
		return QUERIES_FILE;
	}
	
	protected String getIdField() {
		return ID;
	}

	protected boolean isUpdatable() {
		return true;
	}
	
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		m_name = dbResult.get(NAME);
		m_scope = dbResult.get(SCOPE);
		return true;
	}

	public String getName() throws PssInternalException {
		this.load();
		return m_name;
	}
	
	public String getScope() throws PssInternalException {
		this.load();
		return m_scope;
	}
	
	public void setScope(String scope) throws PssInternalException {
		this.load();
		m_scope = scope;		
	}
	
	public void setName(String name) throws PssInternalException {
		this.load(); //Just to make sure the object is loaded
		m_name = name;
	}
	
	public static DbRole loadByName(String name, boolean mandatory) throws PssInternalException {
		// The id is resolved first; null means no row matched the name.
		Integer id = findIdByName(name);
		if (id == null) {
			if(mandatory) {
				throw new DatabaseException(null, "role '" + name + "' not found in INFRA DB");
			}
			else {
				return null;
			}
		}
		return new DbRole(id.intValue(), false);
	}

	private static Integer findIdByName(String name) throws PssInternalException {
		try {
			Parameters queryParameters = new Parameters();
			// Unlike the positional QuickBind finders, this binds by the NAME parameter name.
			queryParameters.setParameter(NAME, name);
			I3DbQuery query = new I3DbQuery("GetIdByName", QUERIES_FILE, queryParameters);
			if (!query.skipToNextRow()) {
				return null;
			}
			
			// Only the first matching row is used; new Integer throws NumberFormatException if the
			// id text is not numeric.
			String id = query.getCurrentRowColumnValue(ID);
			return new Integer(id);
		}
		catch (RetrieverException e) {
			throw new DatabaseException(e, "error loading role by name '" + name + "'");
		}			
	}
	
	public static DbRole loadById(int id, boolean mandatory) throws PssInternalException {
		DbRole role = new DbRole(id, false);
		return (DbRole) role.loadObjectFromDb(mandatory);
	}
	
	public static DbRole loadById(String id, boolean mandatory) throws PssInternalException {
		// Integer.parseInt turns "12" into 12 but throws NumberFormatException for text such as
		// "abc", before any query runs.
		return loadById(Integer.parseInt(id), mandatory);
	}
	
	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	
	public DbRolesPermissions getPermissions() throws PssInternalException {
		// Permissions are looked up by this role's id, while getUsers passes the role object
		// itself.
		return DbRolesPermissions.loadByRoleId(Integer.valueOf(getId()));
	}
	
	public DbUsersRoles getUsers() throws PssInternalException {
		return DbUsersRoles.loadByRole(this);
	}
}
