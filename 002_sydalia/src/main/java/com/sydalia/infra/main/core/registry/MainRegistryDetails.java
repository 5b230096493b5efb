package com.sydalia.infra.main.core.registry;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Where the main server listens: host and port, under
 * /registry/products/infrastructure/main/main-details. An empty host means this server is the main.
 */
public class MainRegistryDetails extends CachedRegistryTree {

    /**
     * Volatile so that clearCache, which takes no lock, is seen by the next getInstance.
     */
    private static volatile MainRegistryDetails m_instance;

    private MainRegistryDetails() throws PssInternalException {
        super("/registry/products/infrastructure/main", "main-details", null);
    }

    public static synchronized MainRegistryDetails getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new MainRegistryDetails();
        }
        return m_instance;
    }

    /**
     * The next getInstance reads the registry again.
     */
    public static void clearCache() {
        // Callers that already hold the old instance keep its values.
        m_instance = null;
    }

    public String getMainHost() throws PssInternalException {
        return getSetting("host", false);
    }

    /**
     * @return the main's port, 0 while no main is set
     */
    public int getMainPort() throws PssInternalException {
        String port = getSetting("port", false);
        // A missing or empty port gives 0; any other text must be a number, else parseInt throws
        // NumberFormatException.
        if (new EnhancedString(port).isEmptyOrNull()) {
            return 0;
        }
        return Integer.parseInt(port);
    }
}
