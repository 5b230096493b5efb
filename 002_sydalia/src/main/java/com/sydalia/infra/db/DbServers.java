/*
 * Holds an ordered list of DbServer rows, loaded through named queries in in_db_servers.xml. Each
 * static loader picks a query name from its flags, binds the keys it needs, and hands off to
 * loadByQuery, which builds one DbServer per result row. When the PmdbManager singleton is not
 * ready, every loader returns a one-element list from getServer(null) and runs no query. Instance
 * methods work on a loaded list: filters copy matching servers into new lists, merge helpers skip
 * servers already present, and the name and id helpers scan in list order.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.LinkedList;

public class DbServers extends LinkedList<DbServer> {
	private static final String QUERIES_FILE = "in_db_servers.xml";


	/**
	 * onlyWithBa only switches the query name; includeUnmonitored is negated before binding, so
	 * passing true binds the indication for false under SERVER_MONITORED.
	 */
	public static DbServers loadAll(boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
		String queryName;
		if (onlyWithBa) {
			queryName = "GetAllServersWithBa";
		}
		else {
			queryName = "GetAllServers";
		}
		
		Parameters parameters = new Parameters();
		parameters.setParameter("SERVER_MONITORED", DbField.toIndication(!includeUnmonitored));
		
		return loadByQuery(queryName, parameters);
	}


	public static DbServers loadByProxy(DbProxy dbProxy, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
		String queryName;
		if (onlyWithBa) {
			queryName = "GetServersByProxyWithBa";
		}
		else {
			queryName = "GetServersByProxy";
		}

		Parameters parameters = new Parameters();
		// Servers are matched by the proxy's id, not by the DbProxy object.
		parameters.setParameter("SERVER_PROXY", dbProxy.getId());
		parameters.setParameter("SERVER_MONITORED", DbField.toIndication(!includeUnmonitored));
		
		return loadByQuery(queryName, parameters);
	}


	public static DbServers loadByName(String name, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
		String queryName;
		if (onlyWithBa) {
			queryName = "GetServersByNameWithBa";
		}
		else {
			queryName = "GetServersByName";
		}

		Parameters parameters = new Parameters();
		parameters.setParameter("SERVER_NAME", name);
		parameters.setParameter("SERVER_MONITORED", DbField.toIndication(!includeUnmonitored));
		
		return loadByQuery(queryName, parameters);
	}


	public static DbServers loadByEnvironment(DbEnvironment dbEnvironment) throws PssInternalException {
		String queryName = "GetAllServersByEnvironment";

		Parameters parameters = new Parameters();
		parameters.setParameter("ENVIRONMENT_ID", dbEnvironment.getId());

		return loadByQuery(queryName, parameters);
	}


	public static DbServers loadByTier(DbAppTier tier) throws PssInternalException {
		String queryName = "GetAllServersByTier";

		Parameters parameters = new Parameters();
		parameters.setParameter("APPTIER_ID", tier.getId());

		return loadByQuery(queryName, parameters);
	}

	
	@SuppressWarnings("deprecation")
	private static DbServers loadByQuery(String queryName, Parameters parameters)  throws PssInternalException {
		PmdbManager pmdbManager = PmdbManager.getInstance();
		if (!pmdbManager.isReady()) {
			DbServers servers = new DbServers();
			servers.add(pmdbManager.getServer(null));
			return servers;
		}
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
		DbServers servers = new DbServers();
	    // skipToNextRow advances before each read, so an empty result gives an empty list; rows
	    // are added in query order.
	    while (query.skipToNextRow()) {
	    	DbServer server = new DbServer(query.getCurrentRowValues(), "");
	    	servers.add(server);
	    }
		return servers;
	}
	
	/**
	 * Merges with addIfNotExists one server at a time, so the incoming order is kept and each
	 * check also sees servers added earlier in the same call.
	 */
	public void addIfNotExist(DbServers dbServers)	{
		for (DbServer dbServer : dbServers) {
			addIfNotExists(dbServer);
		}
	}
	
	public boolean addIfNotExists(DbServer dbServer)	{
		// This is the inherited contains(Object), which relies on DbServer equality, not on the
		// name-based contains(String) below.
		if (contains(dbServer)) {
			return false;
		}
		add(dbServer);
		return true;
	}


	/**
	 * Each filter returns a new list in the original order and leaves this list unchanged.
	 */
	public DbServers filterByProxy(DbProxy dbProxy) throws PssInternalException {
		DbServers filtered = new DbServers();
		for (DbServer dbServer : this) {
			if (dbServer.getProxy().equals(dbProxy)) {
				filtered.add(dbServer);
			}
		}
		return filtered;

	}
	
	public DbServers filterBySsl(boolean ssl) throws PssInternalException	{
		DbServers filtered = new DbServers();
		for (DbServer dbServer : this) {
			if (dbServer.getSsl() == ssl) {
				filtered.add(dbServer);
			}
		}
		return filtered;
	}
	
	public DbServers filterByConsumer(boolean hasConsumer) throws PssInternalException	{
		DbServers filtered = new DbServers();
		for (DbServer dbServer : this) {
			if (dbServer.getConsumer() == hasConsumer) {
				filtered.add(dbServer);
			}
		}
		return filtered;
	}
	
	/**
	 * Linear scan that returns the first server whose id matches; a miss throws DatabaseException
	 * with no cause when mandatory, else returns null.
	 */
	public DbServer getById(int serverId, boolean mandatory) throws PssInternalException {
		for (DbServer dbServer : this) {
			if (dbServer.getId() == serverId) {
				return dbServer;
			}
		}
		if (mandatory)	{
			throw new DatabaseException(null, "server id "+serverId+" not found");
		}
		else {
			return null;
		}
	}

	/**
	 * Each proxy is added once, in the order of the first server that refers to it.
	 */
	public DbProxies getProxies() throws PssInternalException {
		DbProxies dbProxies = new DbProxies();
		for (DbServer dbServer : this)	{
			dbProxies.addIfNotExists(dbServer.getProxy());
		}
		return dbProxies;
	}
	
	/**
	 * For servers named a, b and c the result is "a, b, c"; an empty list gives "".
	 */
	public String getNamesList() throws PssInternalException {
		StringBuffer names = new StringBuffer();
		boolean first = true;
		for (DbServer dbServer : this) {
			if (first) {
				first = false;
			}
			else {
				names.append(", ");
			}
			names.append(dbServer.getName());
		}
		return names.toString();
	}

	/**
	 * For ids 3 and 7 this returns "3, 7", with no brackets or quotes; an empty list gives "".
	 */
	public String getIdsParameter()	{
		StringBuffer ids = new StringBuffer();
		boolean first = true;
		for (DbServer dbServer : this) {
			if (first) {
				first = false;
			}
			else {
				ids.append(", ");
			}
			ids.append(Integer.toString(dbServer.getId()));
		}
		return ids.toString();
	}
	
	/**
	 * Duplicate names collapse, and matching here is case-sensitive, unlike contains(String).
	 */
	public HashSet<String> getNames() throws PssInternalException {
		HashSet<String> names = new HashSet<String>();
		for (DbServer dbServer : this) {
			names.add(dbServer.getName());
		}
		return names;
	}

	/**
	 * contains will be based on name
	 */
	public boolean contains(String serverName) throws PssInternalException {
		// An overload, not an override, of LinkedList.contains; the name match ignores case, so
		// "SRV1" matches "srv1".
		for (DbServer dbServer:this) {
			if (dbServer.getName().equalsIgnoreCase(serverName)) {
				return true;
			}
		}
		return false;
	}

	
}
