package com.sydalia.shared.util.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashMap;

import org.jdom.Element;

public abstract class CachedRegistryTree {
    private String m_registryPath;
    private Element m_tree;
    private String m_settingsPrefix;

    /**
     * Caches only values that were found or set; a missing setting is read from the tree again on
     * every call.
     */
    private HashMap<String, String> m_cachedSettings;

    /******************************************************************************
     * CachedRegistryTree
     * @param registryPath a registry xml path to work with (String)
     * @param settingsPrefix e.g. "Setup/UDB Bridge" (String)
     * @param registryBackupFile path to backup file, or "" if none (String)
     * @throws PssInternalException 
     ******************************************************************************/
    public CachedRegistryTree(String registryPath, String settingsPrefix, String registryBackupFile) throws PssInternalException {
        m_registryPath = registryPath;
        m_tree = QuickRegistry.getTree(m_registryPath, registryBackupFile);
        m_settingsPrefix = settingsPrefix;

        m_cachedSettings = new HashMap<String, String>();
    }

    //--------------------------------------------------------------
    //------------------ Text Settings Section ---------------------
    //--------------------------------------------------------------

    public String getSetting(String settingName) throws PssInternalException {
        return getSetting(settingName, true); 
    }

    /**
     * @param settingName Setting name (String)
     * @param mandatory Throw an exception if missing (boolean)
     * @return settingValue (String)
     * @throws PssInternalException if a mandatory setting is missing
     */
    public String getSetting(String settingName, boolean mandatory) throws PssInternalException {
        String value;

        // A key that is present always holds a non-null value, since null is never put.
        if (m_cachedSettings.containsKey(settingName)) {   // There's value, but it might be null (which is a real answer)
            value =  m_cachedSettings.get(settingName);
        } else {
            value = new XmlFlat(m_tree).getElementText(m_settingsPrefix + "/" + settingName);

            if ((mandatory) && (value == null)) {
                throw new InfraException(null,settingName+
                        " registry setting is missing");
            }

            if (value != null) {
                // Only the stored value is trimmed; setSetting caches its value untrimmed.
                value = value.trim();  // Defensive
                m_cachedSettings.put(settingName,value);
            }
        }

        return value;
    }

    public boolean getSettingBoolean(String settingName) throws PssInternalException {
        // A missing setting throws here; any text other than "true" (case-insensitive) yields
        // false.
        return Boolean.valueOf(this.getSetting(settingName));
    }

    public long getSettingLong(String settingName) throws PssInternalException {
        String value = this.getSetting(settingName);
        // Throws NumberFormatException for non-numeric text, which is not a PssInternalException.
        return Long.parseLong(value);
    }

    public int getSettingInt(String settingName) throws PssInternalException {
        return Integer.parseInt(this.getSetting(settingName));
    }
    
    public void setSetting(String settingName, boolean value) throws PssInternalException {
        setSetting(settingName, Boolean.toString(value));
    }
    public void setSetting(String settingName, int value) throws PssInternalException {
        setSetting(settingName, Integer.toString(value));
    }
    public synchronized void setSetting(String settingName, String value) throws PssInternalException {
        // Only existing elements can be updated; a setting missing from the tree is never created.
        Element setting = new XmlFlat(m_tree).getElement(m_settingsPrefix + "/" + settingName);

        if (setting == null) {
            throw new InfraException(null,
                "setting "+settingName+" not found"); 
        }
        
        setting.setText(value);
        m_cachedSettings.put(settingName, value);
    }


    public Element getTree() {
        return m_tree;
    }

    public void saveSettingsToRegistry() throws PssInternalException {
        saveSettingsToRegistry(null);
    }

    protected void saveSettingsToRegistry(DbProxy proxy) throws PssInternalException {
        Element clone = this.getTree();

        // With a prefix, only that section is saved. The prefix is resolved as a path, so a
        // multi-level prefix such as "Setup/UDB Bridge" is supported.
        if (! new EnhancedString(m_settingsPrefix).isEmptyOrNull()) {
            clone = new XmlFlat(clone).getElement(m_settingsPrefix);
        }

        // Cloned so that saving detaches nothing from the live tree still used by the cache.
        clone = (Element) clone.clone();

        String baseRegistry = m_registryPath;

        if (baseRegistry.endsWith("/")) {  // Drop a trailing slash
            baseRegistry = baseRegistry.substring(0,baseRegistry.length()-1);
        }

        // A prefix section is saved under the registry path it was read from, below the prefix's
        // own parent steps; the whole tree under the parent path of the registry section
        if (new EnhancedString(m_settingsPrefix).isEmptyOrNull()) {
            baseRegistry = baseRegistry.substring(0,baseRegistry.lastIndexOf("/"));
        } else if (m_settingsPrefix.lastIndexOf("/") > 0) {
            baseRegistry = baseRegistry + "/" + m_settingsPrefix.substring(0, m_settingsPrefix.lastIndexOf("/"));
        }

        if (proxy == null) {
            QuickRegistry.setTree(baseRegistry, clone);	
        } else {
            QuickRegistry.setTree(baseRegistry, clone,proxy);
        }
    }


    public String toString() {
        String result =	"path: " + m_registryPath + 
                " xml:\n" + new XmlPrinter(m_tree) + 
                "\n cached: " + m_cachedSettings;

        return result;
    }
}
