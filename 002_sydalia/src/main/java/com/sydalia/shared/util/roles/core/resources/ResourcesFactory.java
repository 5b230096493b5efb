/*
 * Maps resource type ids to the five ResourceType objects (proxy, technology, environment,
 * apptier, instance) and routes lookups, cache clearing and preloading through them. One factory
 * is kept for the main thread and one for all other threads, each created lazily under the class
 * lock. Type ids are matched after upper-casing, so "proxy" and "PROXY" resolve alike.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.LinkedList;

public class ResourcesFactory
{
	private static volatile ResourcesFactory m_instanceMain = null;
	private static volatile ResourcesFactory m_instanceProxy = null;

	/**
	 * The keys are the upper-case ids also passed to super by the resources, for example
	 * "INSTANCE" for ResourceInstance.
	 */
	private HashMap<String, ResourceType> m_reosurcesTypes = new HashMap<String, ResourceType>();
	
	/**
	 * Both factories fill their map from the same getInstance() calls, so whether they hold
	 * distinct ResourceType objects depends on those methods.
	 */
	private ResourcesFactory() 
	{
		m_reosurcesTypes.put("PROXY", ResourceTypeProxy.getInstance());
		m_reosurcesTypes.put("TECHNOLOGY", ResourceTypeTechnology.getInstance());
		m_reosurcesTypes.put("ENVIRONMENT", ResourceTypeEnvironment.getInstance());
		m_reosurcesTypes.put("APPTIER", ResourceTypeApptier.getInstance());
		m_reosurcesTypes.put("INSTANCE", ResourceTypeInstance.getInstance());
	}
	
	/**
	 * Static synchronized, so each side's factory is created at most once even when threads race.
	 */
	private static synchronized ResourcesFactory getInstance() throws PssInternalException 
	{
		if(MainThread.isMainThread() == true)
		{
			if (m_instanceMain == null)
			{
				m_instanceMain = new ResourcesFactory();
			}
	
			return (m_instanceMain);
		}
		else
		{
			if (m_instanceProxy == null)
			{
				m_instanceProxy = new ResourcesFactory();
			}
	
			return (m_instanceProxy);
		}
	}
	
	public static void clearCache() throws PssInternalException
	{
		getInstance().clearResourcesCache();
	}

	/**
	 * Clears the cache of every type registered in this side's factory.
	 */
	private void clearResourcesCache() throws PssInternalException
	{
		for(ResourceType resourceType:m_reosurcesTypes.values())
		{
			resourceType.clearCache();
		}
	}

	public static ResourceType produce(String resourceTypeId, boolean mandatory) throws PssInternalException
	{
		return (getInstance().getResourceType(resourceTypeId, mandatory));
	}
	
	public static ResourceType produce(String resourceTypeId) throws PssInternalException
	{
		return (getInstance().getResourceType(resourceTypeId, true));
	}
	
	/**
	 * Uses the mandatory lookup, so an unknown type throws before any resource is looked up.
	 */
	public static Resource<?> produce(String resourceTypeId, String resourceId) throws PssInternalException
	{
		ResourceType resourceType = produce(resourceTypeId);
		
		return(resourceType.getResourceById(resourceId));
	}
	
	/**
	 * For an unknown id, mandatory true throws InfraException 17857 carrying a resource-type
	 * parameter; otherwise it returns null.
	 */
	private ResourceType getResourceType(String resourceTypeId, boolean mandatory) throws PssInternalException
	{
		ResourceType resourceType = m_reosurcesTypes.get(EnhancedString.upper(resourceTypeId));
		
		if (resourceType != null)
		{
			return (resourceType);
		}
		else
		{
			if (mandatory == true)
			{
				InfraException e = new InfraException(17857, new StringBuffer().append("invalid resource type '").append(resourceTypeId).append("'").toString());
				e.setParameter("resource-type", resourceTypeId);

				throw (e);
			}
			else
			{
				return(null);
			}
		}
	}
	
	/**
	 * Returns a new list, so changing it leaves the map untouched; the order follows HashMap
	 * iteration, not the order of registration.
	 */
	public static LinkedList<ResourceType> getAllResourceTypes() throws PssInternalException
	{
		//all types list
		return(new LinkedList<ResourceType>(getInstance().m_reosurcesTypes.values()));
	}

	/**
	 * Calls load on every type, so the calling side's caches are filled before first use.
	 */
	public static void load() throws PssInternalException
	{
		//force cache load
		for(ResourceType resourcetype:getInstance().m_reosurcesTypes.values())
		{
			resourcetype.load();
		}
	}
}
