package com.sydalia.infra.update.core.registry;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;

/**
 * The settings of the update mechanism, under /registry/products/infrastructure/update/settings.
 */
public class UpdateRegistrySettings extends CachedRegistryTree {

    private static volatile UpdateRegistrySettings m_instance;

    private UpdateRegistrySettings() throws PssInternalException {
        super("/registry/products/infrastructure/update", "settings", null);
    }

    public static synchronized UpdateRegistrySettings getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new UpdateRegistrySettings();
        }
        return m_instance;
    }

    /**
     * The next getInstance reads the registry again.
     */
    public static void refresh() {
        // Not synchronized: a getInstance running at the same time may still return the old
        // settings.
        m_instance = null;
    }

    /**
     * @return the updates that the installed version already holds, as "|id|id|"
     */
    public String getIncludedUpdates() throws PssInternalException {
        String value = getSetting("included-updates", false);
        // An absent setting reads as "||", the empty list, so a search for "|id|" needs no null
        // check.
        return value == null ? "||" : value;
    }

    /**
     * @return the updates that are not to be applied, as "|id|id|"
     */
    public String getSkipUpdates() throws PssInternalException {
        // An absent setting reads as "||", the same as getIncludedUpdates.
        String value = getSetting("skip-updates", false);
        return value == null ? "||" : value;
    }

    public int getInstallersPoolSize() throws PssInternalException {
        return getSettingInt("installers-pool-size");
    }

    public boolean getIsBackupCompressFaster() throws PssInternalException {
        return getSettingBoolean("backup-compress-faster");
    }
}
