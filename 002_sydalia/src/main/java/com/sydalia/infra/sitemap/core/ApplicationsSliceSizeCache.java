package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Singleton caching, per instance, the environments it is connected to and its technology, and per
 * proxy the environment slice sizes read from that proxy.
 */
public class ApplicationsSliceSizeCache
{
	/**
	 * Set and cleared only inside synchronized static methods; clearCache drops it so the next
	 * getInstance reloads everything.
	 */
	private static volatile ApplicationsSliceSizeCache m_instance = null;

	private HashMap<Integer,HashSet<Integer>> m_instanceEnvironments;
	private HashMap<Integer,TechnologyCode> m_instanceTechnology;
    /**
     * Synchronized map, but the get-then-put in getProxySizes is not atomic as a pair, so two
     * callers may each build and request a proxy entry.
     */
    private Map<Integer,ApplicationsSliceSizeCachePerProxy> m_proxySlices = Collections.synchronizedMap(new HashMap<Integer,ApplicationsSliceSizeCachePerProxy>());
  
    
    public String toString()
    {
        return m_proxySlices.toString();
    }

    /**
     * Loads the instance tables eagerly; the per-proxy slice sizes are filled lazily on first use
     * of each proxy.
     */
    private ApplicationsSliceSizeCache() throws PssInternalException
    {
    	m_instanceEnvironments=new HashMap<Integer,HashSet<Integer>>();
    	m_instanceTechnology=new HashMap<Integer,TechnologyCode>();

        loadInstances();
    }

    private void loadInstances() throws PssInternalException
    {
        RegisteredProducts products=RegisteredProducts.getInstance();
    	// Each row is one instance-environment pair, so an instance connected to several
    	// environments appears in several rows.
    	I3DbQuery query=new I3DbQuery("GetEnvironmentsAndInstances", "in_sts.xml");
    	while (query.skipToNextRow())
    	{
    		HashMap<String, String> row = query.getCurrentRowValues();
    		
    		// Extract values from row.
    		Integer environmentId = Integer.parseInt(row.get("ENVIRONMENT_ID"));
    		Integer instanceId = Integer.parseInt(row.get("INSTANCE_ID"));
    		String technology=row.get("INSTANCE_TECHNOLOGY");
    		// The last row seen for an instance decides its technology, since addToCache
    		// overwrites it.
    		TechnologyCode technologyCode = products.produceTechnology(technology);
    		
    		addToCache(environmentId, instanceId, technologyCode);
    	}
    }

    /**
	 * @param environmentId
	 * @param instanceId
	 * @param technologyCode
	 */
	private void addToCache(Integer environmentId, Integer instanceId,
			TechnologyCode technologyCode) {
		// add instance-to-environment record
		if( m_instanceEnvironments.containsKey(instanceId) == false )
			m_instanceEnvironments.put(instanceId, new HashSet<Integer>());
		m_instanceEnvironments.get(instanceId).add(environmentId);
		
		// add instance-to-technology record
		m_instanceTechnology.put(instanceId, technologyCode);
	}

    /**
     * Must be called on the main thread; verifyMainThread runs before the instance is created or
     * returned.
     */
    public static synchronized ApplicationsSliceSizeCache getInstance() throws PssInternalException
    {
        MainThread.verifyMainThread();
        
        if (m_instance==null)
        {
            m_instance=new ApplicationsSliceSizeCache();
        }
        
        return m_instance;
    }
    
    public static synchronized void clearCache() throws PssInternalException
    {
        m_instance=null;
    }
    
    /**
     * Falls back to the proxy's DEFAULT_ENVID entry when the environment has no own size. If that
     * entry is also absent, unboxing the null Integer on return throws NullPointerException.
     */
    public int getEnvironmentSliceSize(int proxyId,int environmentIdOnMain) throws PssInternalException
    {
        ApplicationsSliceSizeCachePerProxy proxySizes=getProxySizes(proxyId);
        Integer sliceSize=proxySizes.getEnvironmentSliceSize(environmentIdOnMain);
        if (sliceSize==null)
            sliceSize=proxySizes.getEnvironmentSliceSize(SliceSizeDataManager.DEFAULT_ENVID);
        
        return sliceSize;
    }
    
    public int getEnvironmentSliceSize(DbEnvironment dbEnvironment) throws PssInternalException
    {
    	return getEnvironmentSliceSize(dbEnvironment.getProxy().getId(), dbEnvironment.getId());
    }
    
    /**
     * The first call for a proxy sends a request to it with a 30 second timeout; later calls reuse
     * the stored answer until clearCache.
     */
    private ApplicationsSliceSizeCachePerProxy getProxySizes(int proxyId) throws PssInternalException
    {
        ApplicationsSliceSizeCachePerProxy proxy=m_proxySlices.get(proxyId);
        if (proxy==null)
        {
            proxy=new ApplicationsSliceSizeCachePerProxy(proxyId);
            m_proxySlices.put(proxyId, proxy);
        }
            
        return proxy;
    }
    
    /**
     * Check if the given instance is an STS instance.
     * 
     * @param instanceId
     * @return true if the instance is STS instance
     * @throws PssInternalException
     */
    private boolean isStsInstance(int instanceId) throws PssInternalException
    {
    	// Only instances loaded or connected through this cache have a technology; an unknown id
    	// makes the next line throw NullPointerException.
    	TechnologyCode technology = m_instanceTechnology.get(instanceId);
    	return technology.isSts();
    }
    
    /**
     * Disconnect an instance from an environment.
     * 
     * @param environmentId
     * @param instanceId
     */
    public void disconnectInstanceFromEnvironment(Integer environmentId, Integer instanceId)
    {
    	// Unknown instances are ignored; the instance keeps its technology entry even with no
    	// environments left.
    	if( m_instanceEnvironments.containsKey(instanceId) )
    		m_instanceEnvironments.get(instanceId).remove(environmentId);
    }
    
    /**
     * Connect an instance to an environment.
     * 
     * @param environmentId
     * @param instanceId
     * @param instanceTechnology
     */
    public void connectInstanceToEnvironment(int environmentId, int instanceId, TechnologyCode instanceTechnology)
    {
		if( m_instanceEnvironments.containsKey(instanceId) == false )
			m_instanceEnvironments.put(instanceId, new HashSet<Integer>());
		m_instanceEnvironments.get(instanceId).add(environmentId); 	
		
		m_instanceTechnology.put(instanceId, instanceTechnology);
    }
    
    /**
     * Get the instance timeslice size, taken from the environment the instance is connected to,
     * or the given default when it is not connected to any environment.
     * 
     * @param dbInstance - instance to check
     * @param defaultSliceSize - value used when the instance has no environment
     * @throws PssInternalException
     */
    private Integer getInstanceSliceSize(DbInstance dbInstance, Integer defaultSliceSize) throws PssInternalException
    {
    	
	    // If does not have related environment use the default.
	    if( m_instanceEnvironments.get(dbInstance.getId()) == null ||
	        m_instanceEnvironments.get(dbInstance.getId()).size() == 0 )
	    {
	    	return defaultSliceSize;
	    }

    	// Set timeslice as the related environment
	    int environmentId = m_instanceEnvironments.get(dbInstance.getId()).iterator().next();
    	return getEnvironmentSliceSize(dbInstance.getProxy().getId(),environmentId);
    	
    }
        
	/**
	 * verify that instance timeslice size is equals to other slices else throw exception.
	 * 
     * 
     * @param newEnvironmentId
	 * @param dbInstance
	 * @param newDbApptier
	 * @param isVerifySlicesRequired
	 * @throws PssInternalException
	 */
	public void verifyStsValidity(int newEnvironmentId, DbInstance dbInstance, DbAppTier newDbApptier, boolean isVerifySlicesRequired) throws PssInternalException
	{
	  int instanceId = dbInstance.getId();
	  
      // Only monitored STS instances are checked.

      if( dbInstance.getMonitored() == false) 
      {
    	return;
      }
      if ( (m_instanceTechnology.containsKey(instanceId) ? isStsInstance(instanceId) : dbInstance.getTechnologyCode().isSts()) == false ) 
      {
    	  // not needed as only sts instances has timeslice attribute
    	  return;
      }
		
      // The slice sizes are compared only when the caller asks for it.
      if( isVerifySlicesRequired )
      {
    	  
    	
    	  // An instance with no environments gets the new environment's size as its own, so the
    	  // comparison always passes for it.
    	  int proxyId = dbInstance.getProxy().getId();
    	  
    	  
		  // get the application proxy timeslice = this is the environment timeslice 
		  int newEnvironmentSliceSize = getEnvironmentSliceSize(proxyId, newEnvironmentId);
		  
		  // calculate instance real timeslice size
		  int instanceSliceSize = getInstanceSliceSize(dbInstance, newEnvironmentSliceSize); 
		  
	      if( isStsValid(dbInstance, instanceSliceSize, newEnvironmentSliceSize ) == false )
	      {
	    	  // Code 11117 carries the instance's current size, not the new environment's.
	    	  InfraException e = new InfraException(11117,
	                "instance connected to environment with different timeslice size");
		      e.setParameter("instance-name", dbInstance.getName());
		      e.setParameter("server-name", dbInstance.getServer().getName());
		      e.setParameter("technology-code", dbInstance.getTechnologyCode());
	          e.setParameter( "environment", newDbApptier.getEnvironment().getName());
		      e.setParameter( "timeslice-size", instanceSliceSize );
		      throw e;	    	  
	      }
      }
      
      // Reached also when isVerifySlicesRequired is false, so the connection is recorded
      // unchecked.
      connectInstanceToEnvironment(newEnvironmentId, instanceId, dbInstance.getTechnologyCode());
	}

	private boolean isStsValid(DbInstance dbInstance, int instanceSliceSize,
			int newEnvironmentSliceSize) throws PssInternalException {
		
		// STS instance should have same timeslice as environment.
		if( instanceSliceSize != newEnvironmentSliceSize )
		{
			return false;
		}
		return true;
	}
	
	  /**
	   * check all environments are the same
	   * @param environmentsIds list of environments to check
	   * @throws PssInternalException
	   */			   
	public void checkAllEnvironmentsSame(int proxyId, LinkedList<Integer> environmentsIds) throws PssInternalException
	{
		Integer slice = null;
		int environmentSize;
		for (Integer environment : environmentsIds) {

			environmentSize = getEnvironmentSliceSize(proxyId,environment);
			if (slice == null) {
				slice = environmentSize;
				
			} else {
				// Integer compared with int unboxes slice, so this is a value comparison, not a
				// reference one.
				if (slice != environmentSize) {
					throw new InfraException(11118, "all environments must have same slice size"); 
				}
			}

		}
	}	
}
