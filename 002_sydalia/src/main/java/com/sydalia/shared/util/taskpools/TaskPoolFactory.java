package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * a factory style class to create task pools
 * 
 * 
 */
public class TaskPoolFactory
{

    /**
     * the path to look under for loading the settings for a pool
     */
    public static final String REGISTRY_PATH = "/registry/products/infrastructure/taskpools/products/";

    // hold the product code as provided in the constructor
    private String m_productCode;

    // holds the cache of registry settings above by product name
    // (different products have different settings...)
    private static Hashtable<String, Element> m_productSettings = new Hashtable<String, Element>();

    /**
     * The product code chooses the registry branch and the cached settings used by
     * loadFromRegistry.
     */
    public TaskPoolFactory(String productCode)
    {
        m_productCode = productCode;
    }

    /**
     * create a new pool for the specified settings
     * 
     * @param settings the settings of the pool
     * @return the new pool
     * @throws PssInternalException
     */
    public TaskPoolInterface createNewPool(TaskPoolSettings settings)
            throws PssInternalException
    {
        TaskPool pool = new TaskPool(settings);
        return pool;
    }

    /**
     * Each call returns a new, unstarted pool built from the child element named name; the caller
     * must start it.
     */
    public TaskPoolInterface loadFromRegistry(String name)
            throws PssInternalException
    {
        // May be served from the static cache, so registry changes after the first load for this
        // product are not seen.
        Element registrySettings = loadRegistrySettings();

        if (registrySettings == null)
        {
            // settings for product not found
            throw new InfraException(null,new StringBuffer().append(
                    "settings for product (").append(m_productCode).append(
                    ") not found").toString());
        }

        Element poolData = registrySettings.getChild(name);

        if (poolData == null)
        {
            // settings for pool not found
            throw new InfraException(null,new StringBuffer().append(
                    "settings for pool (").append(name).append(
                    ") for product (").append(m_productCode).append(
                    ") not found").toString());
        }

        TaskPoolSettings settings = new TaskPoolSettings(poolData);

        return createNewPool(settings);

    }

    /**
     * Settings are cached per product code in a static table for the JVM's lifetime; a failed load
     * is not cached, so a later call retries.
     */
    private Element loadRegistrySettings() throws PssInternalException
    {
        // get the settings in a hashtable.
        // it's a map of Elements, by product code (key)

        Element registrySettings = m_productSettings
                .get(m_productCode);
        if (registrySettings != null)
        {
            // had settings for this product in the
            // cache

            return registrySettings;
        }

        // did not have the cache.
        // we now create it.

        try
        {
            // For product "xy" this reads REGISTRY_PATH plus "xy", with
            // "./infra/taskpool/cache_xy.xml" passed as the second argument.
            registrySettings = QuickRegistry
                    .getTree(
                            new StringBuffer().append(REGISTRY_PATH).append(
                                    m_productCode).toString(),
                            new StringBuffer().append("./infra/taskpool/cache_")
                                    .append(m_productCode).append(".xml")
                                    .toString());

            // Two threads loading the same product at once may both read the registry; the later
            // put wins.
            m_productSettings.put(m_productCode, registrySettings);

            // return it
            return registrySettings;
        }
        catch (InfraException e)
        {
            // no need for a log.
            // if it's an error, someone else will do a log when the error
            // is handled.

            // an error.
            // cannot get the settings
            throw new InfraException(e, "failed getting settings");
        }

    }

}
