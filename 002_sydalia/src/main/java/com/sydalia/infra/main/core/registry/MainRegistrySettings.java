/*
 * Keeps one cached reader of the main server's settings tree: getInstance builds it on the first
 * call, and refresh drops it so that the following call reads the registry again.
 */
package com.sydalia.infra.main.core.registry;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;

/**
 * The settings of the main server, under /registry/products/infrastructure/main/settings.
 */
public class MainRegistrySettings extends CachedRegistryTree {

    /**
     * Volatile, since refresh clears it without taking the lock that getInstance holds.
     */
    private static volatile MainRegistrySettings m_instance;

    private MainRegistrySettings() throws PssInternalException {
        super("/registry/products/infrastructure/main", "settings", null);
    }

    public static synchronized MainRegistrySettings getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new MainRegistrySettings();
        }
        return m_instance;
    }

    /**
     * The next getInstance reads the registry again.
     */
    public static void refresh() {
        m_instance = null;
    }
}
