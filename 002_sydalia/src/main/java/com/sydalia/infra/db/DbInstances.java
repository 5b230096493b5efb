/*
 * Loads lists of database instances through named queries in one query file, and narrows or
 * summarizes lists already in memory. Each static loader packs its arguments into a QuickBind and
 * passes a query name to the private load, which turns every result row into a DbInstance. The
 * filter methods copy matching elements into a new list and leave the receiver unchanged.
 * getServers and addIfNotExists rely on equals checks. Every loader binds the negation of
 * includeUnmonitored, so passing false binds true.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.LinkedList;

public class DbInstances extends LinkedList<DbInstance> {
	private static final String QUERIES_FILE = "in_db_instances.xml";
	
	/**
	 * Runs the named query once and builds one DbInstance per row from the row's column map, with
	 * an empty field prefix and in the order the rows come back. A query with no rows yields an
	 * empty list, not null.
	 */
	private static DbInstances load(String queryName, QuickBind bind) throws PssInternalException
	{
		I3DbQuery query=new I3DbQuery(queryName,QUERIES_FILE,bind.getVariables());
		DbInstances dbInstances=new DbInstances();
		while (query.skipToNextRow())
		{
			DbInstance dbInstance=new DbInstance(query.getCurrentRowValues(),"");
			dbInstances.add(dbInstance);
		}
		return dbInstances;
	}
	
	/**
	 * Binds the technology code, then the proxy, then the negated flag for
	 * GetInstancesByTechnologyAndProxy. The order of add calls differs from loader to loader, so
	 * keep each one as it stands when editing.
	 */
	public static DbInstances loadByTechnology(DbProxy dbProxy,TechnologyCode technologyCode,boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(technologyCode);
		bind.add(dbProxy);
		bind.add(!includeUnmonitored);
		return load("GetInstancesByTechnologyAndProxy",bind);
	}
	
	/**
	 * Takes the code from the DbTechnology and delegates, so dbTechnology must not be null.
	 */
	public static DbInstances loadByTechnology(DbProxy dbProxy,DbTechnology dbTechnology,boolean includeUnmonitored) throws PssInternalException
	{
		return loadByTechnology(dbProxy,dbTechnology.getTechnologyCode(),includeUnmonitored);
	}
	
	public static DbInstances loadByTechnologyOnAllProxies(TechnologyCode technologyCode,boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(technologyCode);
		bind.add(!includeUnmonitored);
		return load("GetInstancesByTechnology",bind);
	}
	
	public static DbInstances loadByTechnologyOnAllProxies(DbTechnology dbTechnology,boolean includeUnmonitored) throws PssInternalException
	{
		return loadByTechnologyOnAllProxies(dbTechnology.getTechnologyCode(),includeUnmonitored);
	}
	
	
	/**
	 * Here the negated flag is bound before the proxy, the reverse of the technology loaders.
	 */
	public static DbInstances loadByProxy(DbProxy dbProxy,boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(!includeUnmonitored);
		bind.add(dbProxy);
		return load("GetInstancesByProxyId",bind);
	}

	
	public static DbInstances loadByServer(DbServer dbServer,boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(dbServer);
		bind.add(!includeUnmonitored);
		return load("GetInstancesByServerId",bind);
	}
	
	public static DbInstances loadByCluster(DbCluster dbCluster,boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(dbCluster);
		bind.add(!includeUnmonitored);
		return load("GetInstancesByCluster",bind);
	}
	
	

	/**
	 * Keeps instances whose technology code equals the given one. The result is a new list holding
	 * the same DbInstance objects, and an empty receiver gives an empty result.
	 */
	public DbInstances filterByTechnology(TechnologyCode technologyCode) throws PssInternalException
	{
		DbInstances filtered=new DbInstances();
		for (DbInstance dbInstance : this)
		{
			if (dbInstance.getTechnologyCode().equals(technologyCode)) filtered.add(dbInstance);
		}
		return filtered;
	}
	
	/**
	 * Compares the flag with ==, so true keeps instances reporting monitored and false keeps the
	 * others.
	 */
	public DbInstances filterByMonitored(boolean monitored) throws PssInternalException
	{
		DbInstances filtered=new DbInstances();
		for (DbInstance dbInstance : this)
		{
			if (dbInstance.getMonitored()==monitored) filtered.add(dbInstance);
		}
		return filtered;
	}
	
	/**
	 * Uses a case-sensitive String.equals, so the result can hold several instances when names
	 * repeat.
	 */
	public DbInstances filterByName(String name) throws PssInternalException
	{
		DbInstances filtered=new DbInstances();
		for (DbInstance dbInstance : this)
		{
			if (dbInstance.getName().equals(name)) filtered.add(dbInstance);
		}
		return filtered;
	}
	
	public DbInstances filterByServer(DbServer dbServer) throws PssInternalException
	{
		DbInstances filtered=new DbInstances();
		for (DbInstance dbInstance : this)
		{
			if (dbInstance.getServer().equals(dbServer)) filtered.add(dbInstance);
		}
		return filtered;
	}
	
	public static DbInstances loadAllOnAllProxies(boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(!includeUnmonitored);
		return load("GetAllInstances",bind);
	}
	
	public static DbInstances loadByEnvironment(DbEnvironment dbEnvironment,boolean includeUnmonitored) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(!includeUnmonitored);
		bind.add(dbEnvironment);
		return load("GetByEnvironment",bind);
	}
	
	public static DbInstances loadByEnvironmentAndTechnology(DbEnvironment dbEnvironment,TechnologyCode technologyCode,boolean includeUnmonitored) throws PssInternalException 
	{
		QuickBind bind=new QuickBind();
		bind.add(!includeUnmonitored);
		bind.add(technologyCode);
		bind.add(dbEnvironment);
		return load("GetByEnvironmentAndTechnology",bind);
	}


	/**
	 * Appends a newline after every entry, the last one included. An empty list gives an empty
	 * string.
	 */
	public String getNiceDescription() throws PssInternalException
	{
		StringBuffer result=new StringBuffer();
		for (DbInstance dbInstance : this)
		{
			result.append(dbInstance.getNiceDescription()+"\n");
		}
		return result.toString();
	}
	
	public UiMessages getDescription() throws PssInternalException
	{
		UiMessages messages=new UiMessages();
		for (DbInstance dbInstance : this)
		{
			messages.add(dbInstance.getDescription());
		}
		return messages;
	}
	
	
	/**
	 * Returns the query without reading any row, so the caller steps through the rows itself.
	 * Unlike the loaders, it takes no monitored flag.
	 */
	public static I3DbQuery getDeletedInstances(DbProxy dbProxy,TechnologyCode technologyCode) throws PssInternalException
	{
		QuickBind bind=new QuickBind();
		bind.add(technologyCode);
		bind.add(dbProxy);
		I3DbQuery query=new I3DbQuery("GetDeletedInstancesByProxyAndTechnology",QUERIES_FILE,bind.getVariables());
		return query;
	}

	/**
	 * Scans in list order and returns the first instance with that id, or null when none matches.
	 */
	public DbInstance getByInstanceId(int id) throws PssInternalException 
	{
		for (DbInstance dbInstance : this)
		{
			if (dbInstance.getId()==id) return dbInstance;
		}
		return null;
	}
	
	/**
	 * Passes each instance's server to DbServers.addIfNotExists in list order.
	 */
	public DbServers getServers() throws PssInternalException
	{
		DbServers dbServers=new DbServers();
		for (DbInstance dbInstance : this)
		{
			dbServers.addIfNotExists(dbInstance.getServer());
		}
		return dbServers;
	}

	/**
	 * The duplicate check goes through contains, hence DbInstance.equals, with a linear scan.
	 * Returns true only when the instance was appended.
	 */
	public boolean addIfNotExists(DbInstance dbInstance)
	{
		if (contains(dbInstance)) return false;
		add(dbInstance);
		return true;
	}
}
