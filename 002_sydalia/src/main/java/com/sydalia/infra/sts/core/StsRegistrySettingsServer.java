/*
 * Holds the STS settings of the local server as a cached registry tree rooted under that server's
 * hosts entry. It keeps a backup cache file named after the server. The private getServerPath
 * creates the registry directory before the superclass constructor receives the path. A lazily
 * created singleton is cleared by refresh, which StsRegistrySettings.refresh calls.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;
import com.sydalia.shared.util.registry.QuickRegistry;

public class StsRegistrySettingsServer extends CachedRegistryTree
{
    private static volatile StsRegistrySettingsServer m_instance;

    public StsRegistrySettingsServer()
        throws PssInternalException
    {
        // Example: local name "alpha" gives the path
        // "/registry/products/infrastructure/sts/hosts/alpha/settings/" and the cache file
        // "./infra/backup/sts_registry_cache_alpha.xml".
        super(
            getServerPath(),
            "",
            "./infra/backup/sts_registry_cache_" + getLocalServerName() + ".xml");
    }

    private static String getServerPath ()
        throws PssInternalException
    {
        String serverRegistryPath = getServerPath (getLocalServerName());
        QuickRegistry.createDir(serverRegistryPath);
        return serverRegistryPath;
    }
    
    public static String getServerPath (String serverName)
        throws PssInternalException
    {
        return "/registry/products/infrastructure/sts/hosts/" + serverName + "/settings/";
    }

    private static String getLocalServerName()
        throws PssInternalException
    {
        return new SiteConfigParms().getLocalName();
    }

    public static synchronized StsRegistrySettingsServer getInstance()
        throws PssInternalException
    {
        if (m_instance == null)
        {
            m_instance = new StsRegistrySettingsServer();
        }
    
        return m_instance;
    }
    
    public static void refresh()
    {
        m_instance = null;
    }
}
