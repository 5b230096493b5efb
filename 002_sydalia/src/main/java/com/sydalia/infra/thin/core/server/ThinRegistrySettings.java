/*
 * Keeps one cached copy of the thin server's registry settings, created on the first getInstance
 * and dropped by refresh so that the following getInstance builds it anew.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;

/**
 * The settings of the thin server, under /registry/products/infrastructure/thin/settings.
 */
public class ThinRegistrySettings extends CachedRegistryTree {

    private static volatile ThinRegistrySettings m_instance;

    private ThinRegistrySettings() throws PssInternalException {
        super("/registry/products/infrastructure/thin", "settings", null);
    }

    public static synchronized ThinRegistrySettings getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new ThinRegistrySettings();
        }
        return m_instance;
    }

    /**
     * The next getInstance reads the registry again.
     */
    public static void refresh() {
        // Only clears the field; holders of the old instance keep using it.
        m_instance = null;
    }
}
