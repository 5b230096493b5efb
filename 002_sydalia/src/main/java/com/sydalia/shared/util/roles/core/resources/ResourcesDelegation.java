/*
 * Caches three delegation relations (environment to instance, environment to apptier, apptier to
 * instance) as sets of "left-right" key strings. The sets are loaded from named queries in
 * in_resources_delegation.xml. Each relation is kept twice, one set for the main thread and one
 * for all other threads, and MainThread.isMainThread picks the set on every call. A set loads
 * lazily on the first lookup that finds it empty, and load() fills all three up front. clearCache
 * empties only the calling side, so the next lookup there reloads.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResourcesDelegation 
{
	/**
	 * Volatile because the getters replace the set reference on load; clearCache locks on
	 * whichever set object is current.
	 */
	private volatile static Set<String> m_environmentInstanceMapMain 	= new HashSet<String>();
	private volatile static Set<String> m_environmentInstanceMapProxy 	= new HashSet<String>();
	private volatile static Set<String> m_environmentApptierMapMain 	= new HashSet<String>();
	private volatile static Set<String> m_environmentApptierMapProxy 	= new HashSet<String>();
	private volatile static Set<String> m_apptierInstanMapMain			= new HashSet<String>();
	private volatile static Set<String> m_apptierInstanMapProxy			= new HashSet<String>();
	
	/**
	 * Only the calling thread's side is cleared; the other side keeps its data.
	 */
	public static void clearCache() 
	{
		if(MainThread.isMainThread() == true)
		{
			synchronized(m_apptierInstanMapMain)
			{
				m_apptierInstanMapMain.clear();
			}
			
			synchronized(m_environmentInstanceMapMain)
			{
				m_environmentInstanceMapMain.clear();
			}
			
			synchronized(m_environmentApptierMapMain)
			{
				m_environmentApptierMapMain.clear();
			}
		}
		else
		{
			synchronized(m_apptierInstanMapProxy)
			{
				m_apptierInstanMapProxy.clear();
			}
			
			synchronized(m_environmentInstanceMapProxy)
			{
				m_environmentInstanceMapProxy.clear();
			}
			
			synchronized(m_environmentApptierMapProxy)
			{
				m_environmentApptierMapProxy.clear();
			}
		}
	}

	/**
	 * The key is the environment name, a hyphen and the apptier id, so "prod" and 7 give "prod-7".
	 * The query's RESOURCE_KEY column must produce this same format.
	 */
	public static boolean isEnvironmentDelegatesApptier(String environmentName, Integer apptierId) throws PssInternalException 
	{
		return(getEnvironmentApptierMap().contains(new StringBuffer().append(environmentName).append("-").append(apptierId.toString()).toString()));
	}

	/**
	 * Same format with an instance id, so "prod" and 12 give "prod-12".
	 */
	public static boolean isEnvironmentDelegatesInstance(String environmentName, Integer instanceId) throws PssInternalException 
	{
		return(getEnvironmentInstanceMap().contains( new StringBuffer().append(environmentName).append("-").append(instanceId.toString()).toString()));
	}

	/**
	 * Both parts are ids, so apptier 4 and instance 12 give "4-12".
	 */
	public static boolean isApptierDelegatesInstance(Integer apptierId, Integer instanceId) throws PssInternalException 
	{
		return(getApptierInstanceMap().contains( new StringBuffer().append(apptierId.toString()).append("-").append(instanceId.toString()).toString()));
	}
	
	private static Set<String> getEnvironmentInstanceMap() throws PssInternalException
	{
		if(MainThread.isMainThread() == true)
		{
			// An empty set also means not loaded, so a query that returns no rows makes every
			// lookup read the database again.
			if(m_environmentInstanceMapMain.size() == 0)
			{
				m_environmentInstanceMapMain = loadResourcesDelegateDelagate("environmentDelegatesInstance");
			}
			
			return(m_environmentInstanceMapMain);
		}
		else
		{
			if(m_environmentInstanceMapProxy.size() == 0)
			{
				m_environmentInstanceMapProxy = loadResourcesDelegateDelagate("environmentDelegatesInstance");
			}
			
			return(m_environmentInstanceMapProxy);
		}
	}
	
	private static Set<String> getApptierInstanceMap() throws PssInternalException
	{
		if(MainThread.isMainThread() == true)
		{
			if(m_apptierInstanMapMain.size() == 0)
			{
				m_apptierInstanMapMain = loadResourcesDelegateDelagate("apptierDelegatesInstance");
			}

			return(m_apptierInstanMapMain);
		}
		else
		{
			if(m_apptierInstanMapProxy.size() == 0)
			{
				m_apptierInstanMapProxy = loadResourcesDelegateDelagate("apptierDelegatesInstance");
			}

			return(m_apptierInstanMapProxy);
		}
	}

	private static Set<String> getEnvironmentApptierMap() throws PssInternalException
	{
		if(MainThread.isMainThread() == true)
		{
			if(m_environmentApptierMapMain.size() == 0)
			{
				m_environmentApptierMapMain = loadResourcesDelegateDelagate("environmentDelegatesApptier");
			}

			return(m_environmentApptierMapMain);
		}
		else
		{
			if(m_environmentApptierMapProxy.size() == 0)
			{
				m_environmentApptierMapProxy = loadResourcesDelegateDelagate("environmentDelegatesApptier");
			}

			return(m_environmentApptierMapProxy);
		}
	}
	
	/**
	 * Collects the RESOURCE_KEY of every row, and duplicate keys collapse in the set. query.free()
	 * runs in the finally block whether reading succeeds or fails, and any failure is rethrown
	 * wrapped in an InfraException.
	 */
	private static Set<String> loadResourcesDelegateDelagate(String queryName) throws PssInternalException
	{
		try
		{
			Set<String> resouceDelegation = new HashSet<String>();
			I3DbResultSetQuery query = new I3DbResultSetQuery(queryName, "in_resources_delegation.xml");
			
			try
			{
				HashMap<String, String> row;
				
				while((row = query.getNext()) != null)
				{
					resouceDelegation.add(row.get("RESOURCE_KEY"));
				}
			}
			catch(PssInternalException e)
			{
				throw(e);
			}
			finally
			{
				query.free();
			}
			
			return(resouceDelegation);
		}
		catch(PssInternalException e)
		{
			InfraException exception = new InfraException(e, "resource delegation load failed");
			
		
			throw(exception);
		}
	}
	/**
	 * Loads only the sets that are empty for the calling thread's side, in the order
	 * apptier-instance, environment-apptier, environment-instance.
	 */
	public static void load() throws PssInternalException
	{
		getApptierInstanceMap();
		getEnvironmentApptierMap();
		getEnvironmentInstanceMap();
	}
}
