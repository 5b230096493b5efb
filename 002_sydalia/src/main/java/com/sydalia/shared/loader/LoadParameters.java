/*
 * Supplies the loader's commit interval and batch size, which default to 1000 and 100. These
 * values are overridden from registry settings read once, when the single instance is first built.
 * If the read fails partway, the values parsed so far are kept and the rest stay at their
 * defaults.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.util.Properties;

public class LoadParameters
{

	private static volatile boolean isSet  = false;
	private static LoadParameters singleTon = null;
		
	/**
	 * Static defaults, used whenever the registry has no value for a key or the read throws.
	 */
	private static int commitInterval=1000;
	private static int batchSize=100;
	
	private static final String REGISTRY_COMMIT_INTERVAL ="registry/products/pw/loader/parameters/commit-interval";
	private static final String COMMIT_INTERVAL ="commit-interval"; 
	private static final String REGISTRY_BATCH_SIZE ="registry/products/pw/loader/parameters/batch-size";
	private static final String BATCH_SIZE ="batch-size"; 
	
	// c'tor
    private LoadParameters()
    {
    	try
    	{
			RegistryRequestBuilder rqb = new RegistryRequestBuilder(1);
			// The ids passed to addGet, 2 and 3, are passed again to transformResponseToProerties
			// to pick out each setting's properties from the one response.
			rqb.addGet(2, REGISTRY_COMMIT_INTERVAL );
			rqb.addGet(3,REGISTRY_BATCH_SIZE );
			RegistryResponseHandler rh = rqb.sendRequestToFocal();
			Properties p = LoaderRegistryHelper.transformResponseToProerties(rh,2);
			if (null!=p.get(COMMIT_INTERVAL))
				commitInterval=Integer.parseInt((String)p.get(COMMIT_INTERVAL));
			p = LoaderRegistryHelper.transformResponseToProerties(rh,3);
            if (null!=p.get(BATCH_SIZE))
                batchSize=Integer.parseInt((String)p.get(BATCH_SIZE));
    	}
        catch(Exception rge){}
    }
    
    private static Class parametersClass;

    // singleton
    public static LoadParameters getInstance() 
    {
		// The volatile flag lets callers skip the lock once the instance exists; it is checked
		// again inside the lock so concurrent first callers build only one instance.
		if (!isSet)
		{
			Class c = parametersClass;
			if (c==null)
			{
				c = new LoadParameters[0].getClass().getComponentType();
				parametersClass = c;
			}
			synchronized(c)
			{
				if (!isSet)
				{
					singleTon = new LoadParameters();  // c'tor
					
					if (null != singleTon)
						isSet = true;
				}
			}
		}
		return singleTon;
    } 
        	
    /**
     * Returns the static value, which is shared by every caller.
     */
    public int getInterval()
    {
    	return commitInterval;
    }
    
    public int getBatchSize()
    {
    	return batchSize;
    }

}
