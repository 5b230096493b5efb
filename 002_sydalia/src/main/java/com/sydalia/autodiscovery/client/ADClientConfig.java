/*
 * Lazily builds one shared holder of client session timeouts, read from an XML file in the
 * registry under the auto-discovery product path. The first call to getADCilenConfig creates the
 * instance and loads it, and later calls return that same object. Loading reads the cacheTimeout
 * and requestTimeout children of sessions/clientSession. If the registry load throws ADException,
 * the fields keep their defaults of one minute and one day.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import org.jdom.Element;

/**
 * This class holds the config data that required for the client session.
 *
 */
public class ADClientConfig {

    /**
     * The shared instance, created and loaded under the class lock in getADCilenConfig.
     */
    private  static ADClientConfig m_adClientConfig = null;
    public static final String CONFIG_FILENAME = "adClientConfig";
    private long m_clientSessionRequestTimeout = DEFAULT_CLIENT_SESSION_REQUEST_TIMEOUT;
    private long m_clientSessionCacheTimeout = DEFAULT_CLIENT_SESSION_CACHE_TIMEOUT;

    private static final long DEFAULT_CLIENT_SESSION_REQUEST_TIMEOUT = 60000; // one minute
    private static final long DEFAULT_CLIENT_SESSION_CACHE_TIMEOUT = 86400000; //one day
    
    public final static String ENTRY_SESSSIONS = "sessions";
    public final static String ENTRY_SESSIONS_CLINETSESSION = "clientSession";
    public final static String ENTRY_CLINETSESSION_REQUESTTIMEOUT = "requestTimeout";
    public final static String ENTRY_CLINETSESSION_CACHETIMEOUT = "cacheTimeout";
    public final static String ENTRY_JVM = "JVM";

    private static final String XML_SUFFIX = ".xml";
    /*
     * Load the config from the registry only one time
     */
    public static synchronized ADClientConfig getADCilenConfig() {
        // Because the null check and the load both run inside the synchronized method, concurrent
        // first callers create and load only one instance.
        if (m_adClientConfig == null) {
            m_adClientConfig = new ADClientConfig();
            m_adClientConfig.loadConfiguration();
        }
        return m_adClientConfig;
    }

    public static Element getConfigXMLRootElement(String rootElementName) throws ADException {
        Element rootElement = null;
        String fileName = rootElementName + XML_SUFFIX;
        try {
            // With CONFIG_FILENAME the path becomes
            // /registry/products/auto-discovery/adClientConfig.xml, and the root element looked up
            // is named adClientConfig.
            fileName = "/registry/products/auto-discovery/" + fileName;
            rootElement = I3Util.loadElementFromRegistry(fileName, rootElementName);
        } catch (PssInternalException ex) {
            throw new ADException("Unable to load configuration for file: " + rootElementName,
                ADException.REGISTRY_PROBLEM,ex);
        }
        return rootElement;
    }

    private void loadConfiguration() {
        Element discoveryRootElement = null;
        try {
            discoveryRootElement = getConfigXMLRootElement(CONFIG_FILENAME);
            Element sessionsElement = discoveryRootElement.getChild(ENTRY_SESSSIONS);
            Element sessionClientElement = sessionsElement.getChild(ENTRY_SESSIONS_CLINETSESSION);
            // A missing child falls back to the default plus one, giving 86400001 for the cache
            // timeout and 60001 for the request timeout. Text that is not a number makes
            // Long.parseLong throw NumberFormatException, which this catch does not handle.
            m_clientSessionCacheTimeout = Long.parseLong(getValue(sessionClientElement, ENTRY_CLINETSESSION_CACHETIMEOUT,  String.valueOf(DEFAULT_CLIENT_SESSION_CACHE_TIMEOUT+ 1)));
            m_clientSessionRequestTimeout = Long.parseLong(getValue(sessionClientElement, ENTRY_CLINETSESSION_REQUESTTIMEOUT,String.valueOf(DEFAULT_CLIENT_SESSION_REQUEST_TIMEOUT + 1)));
        } catch (ADException e) {
           // The error is logged and both fields keep the values set by their initializers.
           ADLogger.focalLogger.log(Level.SEVERE, "1006004",new Object[] {CONFIG_FILENAME },e);
        }
        // The root element is still null only when the registry load threw, so this records that
        // default values are in use.
        if (discoveryRootElement == null) {
            ADLogger.sharedlogger.log(Level.FINE, "1005024", new Object[] {"Default Values", ""});
        }
    }

    private static String getValue(Element element, String childName, String defaultVal) {
        String retVal = XMLUtils.getChildTextValue(element, childName);
        // A null from XMLUtils falls back to the caller's default string.
        if (retVal == null) {
            retVal = defaultVal;
        }
        return retVal;
    }

    public long getClientSessionRequestTimeout() {
        return m_clientSessionRequestTimeout;
    }

    public long getClientSessionCacheTimeout() {
        return m_clientSessionCacheTimeout;
    }
}
