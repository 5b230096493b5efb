/*
 * Maps one application-type row to an object holding a name, a type string and a custom flag, and
 * gives access to the environments, apptiers and connections tied to it. loadObject copies the
 * AT_* columns into the fields, and fillObjectProperties writes the same fields back under the
 * same column names. Every getter and setter calls the inherited load() before touching its field.
 * The static finders, by id or by name, build their result from the matched id with addMode false.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbApplicationType extends DatabaseObjectKeyInteger
{
	private static final String QUERIES_FILE="in_db_application_type.xml";
	
	public static final String ID="AT_ID";
	private static final String NAME="AT_NAME";
	private static final String TYPE="AT_TYPE";
	private static final String CUSTOM="AT_CUSTOM";
	
	private String m_name;
	
	private String m_type;
	
	private boolean m_custom;
	
	public DbApplicationType(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}
	
	public DbApplicationType() throws PssInternalException {
		super();
	}

	public DbApplicationType(int id, boolean addMode) {
		super(id, addMode);
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}
	
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(NAME, m_name);
		properties.setParameter(TYPE, m_type);
		// The flag is written through DbField.toIndication and read back in loadObject through
		// DbField.getIndication, so both sides must keep using this pair for the value to
		// round-trip.
		properties.setParameter(CUSTOM, DbField.toIndication(m_custom));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException 
	{
		m_name=dbResult.get(NAME);
		m_type=dbResult.get(TYPE);
		String custom=dbResult.get(CUSTOM);
		m_custom=new DbField(custom).getIndication();
		
		return true;
	}


	public void setName(String name) throws PssInternalException {
		load();
		m_name=name;
	}

	public String getName() throws PssInternalException {
		load();
		return m_name;
	}

	public void setType(String type) throws PssInternalException {
		load();
		m_type=type;
	}

	public String getType() throws PssInternalException {
		load();
		return m_type;
	}

	public void setCustom(boolean custom) throws PssInternalException {
		load();
		m_custom=custom;
	}

	public boolean getCustom() throws PssInternalException {
		load();
		return m_custom;
	}
	
    /**
     * Nothing is cached on this object: each of the three relation accessors hands this instance
     * to its collection class's finder on every call.
     */
    public DbEnvironments getEnvironments() throws PssInternalException
    {
    	return DbEnvironments.loadByType(this);
    }
    
    public DbApplicationApptiers getApplicationApptiers() throws PssInternalException
    {
    	return DbApplicationApptiers.loadByTypeSorted(this);
    }
    
    public DbApplicationConnections getApplicationConnections() throws PssInternalException
    {
    	return DbApplicationConnections.loadByType(this);
    }
    
	public static DbApplicationType loadById(int id, boolean mandatory) throws PssInternalException
	{
		DbApplicationType dbApplicationType=new DbApplicationType(id, false);
		// What happens when the row is missing is left to loadObjectFromDb according to mandatory,
		// and the cast assumes it hands back this class.
		return (DbApplicationType)dbApplicationType.loadObjectFromDb(mandatory);
	}
	
	private static DbApplicationType loadByQuery(String queryName, Parameters queryParameters, boolean mandatory) throws PssInternalException
	{
		I3DbQuery query=new I3DbQuery(queryName, QUERIES_FILE, queryParameters);
		
		// The else binds to the inner if. With no row, mandatory throws a DatabaseException that
		// includes the parameters, and otherwise the method returns null. With a row, both
		// branches are skipped and only the first row's AT_ID is read.
		if (!query.skipToNextRow())
			if (mandatory)
			{
				DatabaseException e=new DatabaseException(null, "application type not found "+queryParameters.toString());
				throw e;
			}
			else
				return null;
		
		int id=query.getCurrentRowColumnValueAsInteger(ID);
		// The result carries only the id. None of the query row's other columns are copied into it
		// here.
		DbApplicationType dbApplicationType=new DbApplicationType(id, false);
		
		return dbApplicationType;		
	}
	
	public static DbApplicationType loadByName(String name, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters=new Parameters();
		queryParameters.setParameter(NAME, name);
		
		return loadByQuery("GetApplicationTypeByName", queryParameters, mandatory);		
	}
    
    public static void cleanDeleted() throws PssInternalException
    {
    	DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

}
