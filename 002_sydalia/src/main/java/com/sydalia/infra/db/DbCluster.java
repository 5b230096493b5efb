/*
 * Holds one cluster: its proxy, a logical name, a physical name and id, a type string and a
 * technology code. It offers lookups by id, by technology and name, or by proxy, technology and
 * name. loadObject turns the CLUSTER_* columns back into objects, resolving the technology through
 * the registered products and the proxy from its numeric id. fillObjectProperties writes the
 * technology out as its code string and the proxy as its id. Each accessor calls load() first, and
 * getDescription packs the technology and name into a UI message.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

public class DbCluster extends DatabaseObjectKeyInteger
{
	private static final String QUERIES_FILE="in_db_cluster.xml";
	
	/**
	 * The key column is plain ID rather than CLUSTER_-prefixed, and loadByQuery reads the matched
	 * cluster's id from it.
	 */
	public static final String ID="ID";
	private static final String PROXY="CLUSTER_PROXY";
	private static final String NAME="CLUSTER_NAME";
	private static final String PHYSICAL_NAME="CLUSTER_PHYSICAL_NAME";
	private static final String PHYSICAL_ID="CLUSTER_PHYSICAL_ID";
	private static final String TYPE="CLUSTER_TYPE";
	private static final String TECHNOLOGY_CODE="CLUSTER_TECHNOLOGY_CODE";

	private DbProxy m_proxy;
	
	private String m_name;
	
	private String m_physicalName;
	
	private String m_physicalId;
	
	private String m_type;
	
    private TechnologyCode m_technology;
    

	public DbCluster() throws PssInternalException {
		super();
	}
	
	public DbCluster(int id, boolean addMode) {
		super(id, addMode);
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException 
	{
		// m_proxy and m_technology are both dereferenced here, so a new cluster needs setProxy and
		// setTechnologyCode called before its properties are filled.
		properties.setParameter(PROXY, m_proxy.getId());
		properties.setParameter(NAME, m_name);
		properties.setParameter(TECHNOLOGY_CODE, m_technology.getCode().toString());	
		properties.setParameter(PHYSICAL_ID, m_physicalId);
		properties.setParameter(PHYSICAL_NAME, m_physicalName);
		properties.setParameter(TYPE, m_type);		
	}
	
	@Override
	protected boolean isUpdatable() {
		return true;
	}
	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException{

		m_name=dbResult.get(NAME);
		m_physicalId=dbResult.get(PHYSICAL_ID);
		m_physicalName=dbResult.get(PHYSICAL_NAME);
		m_type=dbResult.get(TYPE);
		
		String technology=dbResult.get(TECHNOLOGY_CODE);
		// The stored code text becomes a TechnologyCode through the RegisteredProducts singleton's
		// produceTechnologyDynamic, not through a direct parse.
		m_technology=RegisteredProducts.getInstance().produceTechnologyDynamic(technology);
		
		// The proxy column must hold an integer; a missing or non-numeric value makes parseInt
		// throw NumberFormatException.
		int proxyId=Integer.parseInt(dbResult.get(PROXY));
		m_proxy=new DbProxy(proxyId, false);

		return true;
	}
	
	public void setProxy(DbProxy dbProxy) throws PssInternalException {
		load();
		m_proxy=dbProxy;
	}

	public DbProxy getProxy() throws PssInternalException {
		load();
		return m_proxy;
	}
	
	public void setName(String name) throws PssInternalException{
		load();
		m_name=name;		
	}
	public String getName() throws PssInternalException{
		load();
		return m_name;
	}
	
	public void setPhysicalName(String physicalName) throws PssInternalException{
		load();
		m_physicalName=physicalName;		
	}
	public String getPhysicalName() throws PssInternalException{
		load();
		return m_physicalName;
	}
	
	public void setPhysicalId(String physicalId) throws PssInternalException{
		load();
		m_physicalId=physicalId;		
	}

	public String getPhysicalId() throws PssInternalException{
		load();
		return m_physicalId;
	}
	
	public void setType(String type) throws PssInternalException{
		load();
		m_type=type;		
	}
	public String getType() throws PssInternalException{
		load();
		return m_type;
	}
	
	public void setTechnologyCode(TechnologyCode technology) throws PssInternalException {
		load();
		m_technology=technology;
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException {
		load();
		return m_technology;
	}
	
	public DbInstances getInstances(boolean includeUnmonitored) throws PssInternalException
	{
		return DbInstances.loadByCluster(this, includeUnmonitored);
	}
	
	public static DbCluster loadById(int id, boolean mandatory) throws PssInternalException
	{
		DbCluster dbCluster=new DbCluster(id, false);
		return (DbCluster)dbCluster.loadObjectFromDb(mandatory);
	}
	
	private static DbCluster loadByQuery(String queryName, Parameters queryParameters, boolean mandatory) throws PssInternalException
	{
		I3DbQuery query=new I3DbQuery(queryName, QUERIES_FILE, queryParameters);
		
		// The else binds to the inner if. With no row, mandatory throws a DatabaseException naming
		// the query and listing its parameters, and otherwise the method returns null. With a row,
		// only the first row's ID is used.
		if (!query.skipToNextRow())
			if (mandatory)
			{
				DatabaseException e=new DatabaseException(null, "cluster not found in INFRA DB. query ("+queryName+"). Parameters:\n"+queryParameters);
				throw e;
			}
			else
				return null;
		
		int id=query.getCurrentRowColumnValueAsInteger(ID);
		DbCluster dbCluster=new DbCluster(id, false);
		
		return dbCluster;		
	}
	
	
	public static DbCluster loadByTechnologyAndNameGlobal(TechnologyCode technologyCode, String name, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters=new Parameters();
		queryParameters.setParameter(TECHNOLOGY_CODE, technologyCode);
		queryParameters.setParameter(NAME, name);
		
		return loadByQuery("GetClusterIdByTechnologyAndName", queryParameters, mandatory);		
	}
	
	public static DbCluster loadByTechnologyAndNameGlobal(DbTechnology dbTechnology, String name, boolean mandatory) throws PssInternalException
	{
		// The DbTechnology overloads convert through getTechnologyCode and delegate, so both forms
		// run the same query.
		return loadByTechnologyAndNameGlobal(dbTechnology.getTechnologyCode(), name, mandatory);		
	}
	
	public static DbCluster loadByProxyTechnologyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters=new Parameters();
		queryParameters.setParameter(TECHNOLOGY_CODE, technologyCode);
		queryParameters.setParameter(NAME, name);
		// Differs from the technology-and-name variant only by adding the proxy id as a third
		// parameter and naming its own query.
		queryParameters.setParameter(PROXY, dbProxy.getId());
		
		return loadByQuery("GetClusterIdByProxyTechnologyAndName", queryParameters, mandatory);		
	}
	
	public static DbCluster loadByProxyTechnologyAndName(DbProxy dbProxy, DbTechnology dbTechnology, String name, boolean mandatory) throws PssInternalException{
		return loadByProxyTechnologyAndName(dbProxy, dbTechnology.getTechnologyCode(), name, mandatory);
	}

	
    public static void cleanDeleted() throws PssInternalException
    {
    	DatabaseObject.cleanDeleted(QUERIES_FILE);
    }
    
    public UiMessage getDescription() throws PssInternalException
	{
		// Both values come through the getters, so load() runs before either is read.
		UiMessage message=new UiMessage(11202, "cluster description");
		message.setParameter("technology", getTechnologyCode());
		message.setParameter("name", getName());
		
		return message;
	}

}
