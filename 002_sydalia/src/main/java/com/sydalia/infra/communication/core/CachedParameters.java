/*
 * Looks up named communication settings in a registry cache XML file and memoizes each value in
 * one static map shared by all instances. A lookup first reads the map under the class lock. On a
 * miss it reads the file through QuickRegistry and stores whatever it got, which may be the
 * caller's default. clearCache swaps in an empty map, so the next lookup of each name rereads the
 * file.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Reads communication settings from the registry cache file and keeps them in memory.
 */
public class CachedParameters
{

    //
    // Member objects
    //

    /* contains map of parameter names and cached values.
     * the map is only rebuilt when the cache is cleared.
     */
    private static volatile HashMap<String, String> m_memoryCache = new HashMap<String, String>();

    /**
     * Used only to label the log entry when a read from the registry fails.
     */
    private String m_product;


    //
    // Methods
    //

    /**
     * Constructor
     * @param theProduct product for logging purposes
     */
    public CachedParameters(String theProduct)
    {
        m_product = theProduct;
    }

    /**
     * Clear cache (use when installing / upgrading products).
     */
    public static void clearCache()
    {
        // Replaces the map rather than emptying it. The volatile field lets other threads see the
        // new map.
        m_memoryCache = new HashMap<String, String>();
    }

    public boolean getParmAsBoolean(String name, boolean defaultValue) throws CommunicationException
    {
        // The default is passed as "true" or "false". The result is parsed with Boolean, so any
        // text other than "true" (any case) gives false.
        String result =  getParm(name, new Boolean(defaultValue).toString());
        return (new Boolean(result)).booleanValue();
    }


    public String getParm(String name, String defaultValue) throws CommunicationException
    {
        String value;
        synchronized (CachedParameters.class)
        {
            value = m_memoryCache.get(name);
        }
        // The lock is released between the lookup and the store. Two threads missing on the same
        // name can both read the file, and the later store wins.
        if (value == null)
        {
            try
            {
                value = getParmWorker(name, defaultValue);
            }
            catch (Exception e)
            {
                throw new CommunicationException("error getting parameter" , e);
            }

            synchronized (CachedParameters.class)
            {
                // A default returned after a failed read is cached too. That name is not read
                // again until clearCache is called.
                m_memoryCache.put(name, value);
            }
        }
        return value;
    }


    private String getParmWorker(String name, String defaultValue) throws PssInternalException
    {
        // Saves the thread's main-thread flag so that the finally block can restore it.
        boolean mainThreadStart = MainThread.isMainThread();
        try
        {
            final String registryCachePath = "/registry/products/infrastructure/communication/settings/";
            final String filePath = CommunicationConsts.PATH_CONFIG + File.separator + "registry-cache.xml";
            // The flag is cleared only for the duration of the registry read. The finally block
            // restores it, even when the read fails.
            MainThread.setMainThread(false);
            Element settings = QuickRegistry.getTree(registryCachePath, filePath);
            // A missing child element throws NullPointerException, which the catch below turns
            // into the default value.
            String value = settings.getChild(name).getText();
            return value;
        }
        catch (Exception e)
        {
            new CommunicationLogger(m_product).logFine("failed to get parameter (" + name + ") from registry. getting from cache.", e);
            // Any failure returns the caller's default instead of throwing.
            return defaultValue; //default value
        }
        finally
        {
            MainThread.setMainThread(mainThreadStart);
        }
    }

}
