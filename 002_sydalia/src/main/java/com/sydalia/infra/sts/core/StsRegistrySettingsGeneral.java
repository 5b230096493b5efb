/*
 * Keeps one shared view of the STS settings registry tree, created on first request and dropped by
 * refresh so that the next request builds it anew from the registry path with its backup cache
 * file.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;

/**
 * Registry settings common to all hosts, cached in a backup file.
 */
public class StsRegistrySettingsGeneral extends CachedRegistryTree
{
    private static volatile StsRegistrySettingsGeneral m_instance;

    public StsRegistrySettingsGeneral()
        throws PssInternalException
    {
        super(
            "/registry/products/infrastructure/sts/settings/",
            "",
            "./infra/backup/sts_registry_cache.xml");
    }

    public static synchronized StsRegistrySettingsGeneral getInstance()
        throws PssInternalException
    {
        if (m_instance == null)
        {
            m_instance = new StsRegistrySettingsGeneral();
        }
    
        return m_instance;
    }
    
    /**
     * Not synchronized; the volatile field makes the cleared reference visible to the next
     * getInstance call, which then builds a new instance.
     */
    public static void refresh()
    {
        m_instance = null;
    }
}
