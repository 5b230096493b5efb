/*
 * Links one server to one cluster under a string key made of both ids. It offers a lookup for a
 * single pair and a listing of all links for a cluster. A lookup by the key reuses
 * fillObjectProperties, so the server and cluster ids become the query parameters. loadObject
 * rebuilds both sides from their numeric columns.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

public class DbClusterServer extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE="in_db_cluster_server.xml";

	public static final String CLUSTER="CS_CLUSTER";
	public static final String SERVER="CS_SERVER";
	
	private DbServer m_server;
	
	private DbCluster m_cluster;
	
	public DbClusterServer(String id, boolean addMode) {
		super(id, addMode);
	}
	

	public DbClusterServer(DbServer server, DbCluster cluster, boolean addMode) {
		// The server id comes first: server 3 in cluster 9 gives the key "3-9".
		super(server.getId()+"-"+cluster.getId(), addMode);
		m_server=server;
		m_cluster=cluster;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		fillObjectProperties(queryParameters, true);
	}
	
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(SERVER, m_server.getId());
		properties.setParameter(CLUSTER, m_cluster.getId());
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
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException 
	{
		String clusterId=dbResult.get(CLUSTER);
		// Both columns must hold integers, or parseInt throws NumberFormatException. Each side is
		// created from its id alone, with addMode false.
		m_cluster=new DbCluster(Integer.parseInt(clusterId), false);
		String serverId=dbResult.get(SERVER);
		m_server=new DbServer(Integer.parseInt(serverId), false);
		
		return true;
	}

	public DbCluster getCluster() throws PssInternalException {
		load();
		return m_cluster;
	}
	
	public DbServer getServer() throws PssInternalException {
		load();
		return m_server;
	}
	
	public static DbClusterServer load(DbServer server, DbCluster cluster, boolean mandatory) throws PssInternalException
	{
		DbClusterServer clusterServer=new DbClusterServer(server, cluster, false);
		return (DbClusterServer)clusterServer.loadObjectFromDb(mandatory);
	}
	
    public static void cleanDeleted() throws PssInternalException
    {
    	DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

	/**
	 * @return the servers added to the cluster, each joined to it
	 */
	public static LinkedList<DbClusterServer> loadByCluster(DbCluster cluster) throws PssInternalException
	{
		Parameters parameters=new Parameters();
		parameters.setParameter(CLUSTER, cluster.getId());
		I3DbQuery query=new I3DbQuery("GetByCluster", QUERIES_FILE, parameters);
		LinkedList<DbClusterServer> clusterServers=new LinkedList<DbClusterServer>();
		while (query.skipToNextRow())
			clusterServers.add(new DbClusterServer(new DbServer(query.getCurrentRowColumnValueAsInteger(SERVER), false), cluster, false));
		return clusterServers;
	}
    
}
