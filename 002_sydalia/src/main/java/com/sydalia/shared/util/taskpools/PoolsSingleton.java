/*
 * Keeps one process-wide cache of started task pools, keyed by product code and registry entry. On
 * the first request for a key it builds a pool through TaskPoolFactory, starts it and stores it.
 * Later calls with the same key return that same pool.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class PoolsSingleton
{
    private static volatile PoolsSingleton m_instance = null;

    private HashMap<String, TaskPoolInterface> m_pools = new HashMap<String, TaskPoolInterface>();

    public static PoolsSingleton getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new PoolsSingleton();
        }

        return m_instance;
    }

    private PoolsSingleton()
    {
        // singleton
    }

    /**
     * Synchronized so that two callers asking for the same key at once cannot both create and
     * start a pool.
     */
    public synchronized TaskPoolInterface getPool(String productCode, String registryEntry) throws PssInternalException
    {
        // pools are cached by product code and registry entry
        String key = new StringBuffer().append(productCode).append(
                "_").append(registryEntry).toString();
        TaskPoolInterface pool = m_pools.get(key);

        if (pool == null)
        {
            // always uses this product code
            TaskPoolFactory factory = new TaskPoolFactory(
                    RegisteredProductInfrastructure.PRODUCT_CODE.getCode());

            pool = factory.loadFromRegistry("sts-general-unit-pull");
            // A pool is stored only after start returns. If loading or starting throws, nothing is
            // cached and the next call tries again.
            pool.start();
            m_pools.put(key, pool);
        }

        return pool;
    }

}
