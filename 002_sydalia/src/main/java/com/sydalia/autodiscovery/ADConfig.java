/*
 * Holds the auto-discovery engine's settings as one shared object, built on first request.
 * getADConfig creates the object and calls loadConfiguration under the class lock, so no caller
 * gets it before loading ends. Loading fetches the root element through ADClientConfig and
 * overwrites each field from a child element, using the field's initializer as the fallback. The
 * getters only return fields, except the injection-folder ones, which resolve a host-name
 * placeholder for each host.
 */
package com.sydalia.autodiscovery;

import com.sydalia.autodiscovery.client.ADClientConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ConfigUtils;
import com.sydalia.shared.util.logger.Level;

import org.jdom.Element;

/**
 * The settings of the auto-discovery engine, read once from the registry file
 * /registry/products/auto-discovery/adConfig.xml, one child element of the root a setting (e.g.
 * &lt;maxSessionPoolSize&gt;20&lt;/maxSessionPoolSize&gt;). A missing file or setting keeps its default.
 */
public class ADConfig {

    public static final String CONFIG_FILENAME = "adConfig";

    /**
     * Set once by getADConfig and never cleared, so a failed load is not retried: the object keeps
     * its initial values for good.
     */
    private static ADConfig m_adConfig = null;

    private String m_i3ListenerSessionI3Encoding = "UTF-8";
    private long m_i3ListenerSessionTimeout = 60000;
    /** The platform's own ping service, answered by every i3 listener with PONG. */
    private String m_i3ListenerSessionIsConnectedMsgCode = "in-ping-pong";
    private String m_i3ListenerSessionIsConnectedReply = "PONG";
    private long m_idleSessionTimeout = 600000;
    private int m_maxSessionPoolSize = 20;
    private long m_poolCleanerInterval = 60000;
    private int m_numberOfThreads = 10;
    private long m_threadPoolExecuterTaskTimeout = 60000;
    private long m_queriesTimeout = 60000;
    /**
     * Path of a further registry file, returned as is; this class does not read it.
     */
    private String m_sessionConfigurationRegistry = "/registry/products/auto-discovery/sessionConfiguration.xml";
    private int m_genericElementCacheSize = 100;
    private long m_infraSessionTimeout = 60000;
    private boolean m_useSudo = false;
    /**
     * The default holds ConfigUtils' host-name placeholder, left unresolved here and filled in
     * only by getInfraSessionUnixRemoteInjectionFolder, so a configured value may hold it too.
     */
    private String m_infraSessionUnixRemoteInjectionFolder = "/tmp/auto-discovery_" + ConfigUtils.HOST_NAME_VARIABLE;
    private boolean m_infraSessionCleanupInjectionFolder = true;

    public static synchronized ADConfig getADConfig() {
        if (m_adConfig == null) {
            // The instance is stored before it is loaded; this works only because the method is
            // synchronized, which keeps other callers waiting until loadConfiguration returns.
            m_adConfig = new ADConfig();
            m_adConfig.loadConfiguration();
        }
        return m_adConfig;
    }

    private void loadConfiguration() {
        Element root;
        try {
            root = ADClientConfig.getConfigXMLRootElement(CONFIG_FILENAME);
        } catch (ADException e) {
            // A file that cannot be read is logged, with the file name as the message parameter,
            // instead of being thrown to the caller.
            ADLogger.focalLogger.log(Level.CONFIG, "1006004", new Object[] {CONFIG_FILENAME}, e);
            // Returning here leaves every field at its initializer.
            return;
        }
        // Each read passes the field's current value as the default, so an element absent from the
        // file keeps the initializer; for example, with no maxSessionPoolSize element the pool
        // size stays 20.
        m_i3ListenerSessionI3Encoding = ConfigUtils.getStringValue(root, "i3ListenerSessionI3Encoding", m_i3ListenerSessionI3Encoding);
        m_i3ListenerSessionTimeout = ConfigUtils.getLongValue(root, "i3ListenerSessionTimeout", m_i3ListenerSessionTimeout);
        m_i3ListenerSessionIsConnectedMsgCode = ConfigUtils.getStringValue(root, "i3ListenerSessionIsConnectedMsgCode", m_i3ListenerSessionIsConnectedMsgCode);
        m_i3ListenerSessionIsConnectedReply = ConfigUtils.getStringValue(root, "i3ListenerSessionIsConnectedReply", m_i3ListenerSessionIsConnectedReply);
        m_idleSessionTimeout = ConfigUtils.getLongValue(root, "idleSessionTimeout", m_idleSessionTimeout);
        m_maxSessionPoolSize = ConfigUtils.getIntValue(root, "maxSessionPoolSize", m_maxSessionPoolSize);
        m_poolCleanerInterval = ConfigUtils.getLongValue(root, "poolCleanerInterval", m_poolCleanerInterval);
        m_numberOfThreads = ConfigUtils.getIntValue(root, "numberOfThreads", m_numberOfThreads);
        m_threadPoolExecuterTaskTimeout = ConfigUtils.getLongValue(root, "threadPoolExecuterTaskTimeout", m_threadPoolExecuterTaskTimeout);
        m_queriesTimeout = ConfigUtils.getLongValue(root, "queriesTimeout", m_queriesTimeout);
        m_sessionConfigurationRegistry = ConfigUtils.getStringValue(root, "sessionConfigurationRegistry", m_sessionConfigurationRegistry);
        m_genericElementCacheSize = ConfigUtils.getIntValue(root, "genericElementCacheSize", m_genericElementCacheSize);
        m_infraSessionTimeout = ConfigUtils.getLongValue(root, "infraSessionTimeout", m_infraSessionTimeout);
        m_useSudo = ConfigUtils.getBooleanValue(root, "useSudo", m_useSudo);
        m_infraSessionUnixRemoteInjectionFolder = ConfigUtils.getStringValue(root, "infraSessionUnixRemoteInjectionFolder", m_infraSessionUnixRemoteInjectionFolder);
        m_infraSessionCleanupInjectionFolder = ConfigUtils.getBooleanValue(root, "infraSessionCleanupInjectionFolder", m_infraSessionCleanupInjectionFolder);
    }

    public String getI3ListenerSessionI3Encoding() {
        return m_i3ListenerSessionI3Encoding;
    }

    public long getI3ListenerSessionTimeout() {
        return m_i3ListenerSessionTimeout;
    }

    public String getI3ListenerSessionIsConnectedMsgCode() {
        return m_i3ListenerSessionIsConnectedMsgCode;
    }

    public String getI3ListenerSessionIsConnectedReply() {
        return m_i3ListenerSessionIsConnectedReply;
    }

    public long getIdleSessionTimeout() {
        return m_idleSessionTimeout;
    }

    public int getMaxSessionPoolSize() {
        return m_maxSessionPoolSize;
    }

    public long getPoolCleanerInterval() {
        return m_poolCleanerInterval;
    }

    public int getNumberOfThreads() {
        return m_numberOfThreads;
    }

    public long getThreadPoolExecuterTaskTimeout() {
        return m_threadPoolExecuterTaskTimeout;
    }

    public long getQueriesTimeout() {
        return m_queriesTimeout;
    }

    public String getSessionConfigurationRegistry() {
        return m_sessionConfigurationRegistry;
    }

    public int getGenericElementCacheSize() {
        return m_genericElementCacheSize;
    }

    public long getInfraSessionTimeout() {
        return m_infraSessionTimeout;
    }

    public boolean getUseSudo() {
        return m_useSudo;
    }

    public boolean getInfraSessionCleanupInjectionFolder() {
        return m_infraSessionCleanupInjectionFolder;
    }

    /**
     * The folder on a unix host under which the injected files go, with the host's name in place
     * of $localHostName.
     */
    public String getInfraSessionUnixRemoteInjectionFolder(String hostName) {
        // Resolves the stored folder on each call, so one setting serves every host; with the
        // default and host name srv1, the result is the /tmp/auto-discovery_ prefix followed by
        // srv1 when the placeholder is replaced by the given name.
        return ConfigUtils.replaceHostNameVariable(m_infraSessionUnixRemoteInjectionFolder, hostName);
    }

    /**
     * The folder removed from a unix host when its injected files are cleaned up: the same
     * injection folder, which holds a unique subfolder per run.
     */
    public String getUnixRemoteInjectionFolderToClean(String hostName) {
        // Delegates to the injection-folder getter, so the cleaned folder always equals the
        // injection folder for the same host, and changing one changes the other.
        return getInfraSessionUnixRemoteInjectionFolder(hostName);
    }
}
