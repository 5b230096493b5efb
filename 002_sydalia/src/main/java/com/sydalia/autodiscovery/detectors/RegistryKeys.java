package com.sydalia.autodiscovery.detectors;

import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *   Represents a cache of Registry keys.
 */
public class RegistryKeys {

    /**
     * Lookup by exact, case-sensitive name; getRegistryKeyByPattern is the case-insensitive
     * alternative.
     */
    private Map<String, RegistryKey> m_registryKeys;
    
    /**
     *    Constructs the RegistryKeys object.
     */
    public RegistryKeys() {
        m_registryKeys = new HashMap<String, RegistryKey>();
    }
    
    /**
     * Gets or creates a registry key.
     * @param registryKeyName The registry key name.
     * @return The RegistryKey instance.
     */
    public RegistryKey getOrCreateRegistryKey(String registryKeyName) {
        
        // Creates at most one instance per exact name, so later calls add values to the same
        // object.
        RegistryKey registryKey = m_registryKeys.get(registryKeyName);
        
        if (registryKey == null) {
            registryKey = new RegistryKey(registryKeyName);
            m_registryKeys.put(registryKeyName, registryKey);
        }
        
        return registryKey;
    }
    
    /**
     * Gets a registry key given its name.
     * @param registryKeyName The registry key name.
     * @return The registry key. A <b>null</b> if it does not exist.
     */
    public RegistryKey getRegistryKey(String registryKeyName) {
        
        RegistryKey registryKey = m_registryKeys.get(registryKeyName);

        return registryKey;
    }
    
    /**
     * Gets the registry keys whose name equals the given name, ignoring case.
     * @param registryKeyNamePattern The registry key name.
     * @return The matching registry keys, or <b>null</b> if there are none.
     */
    public RegistryKey[] getRegistryKeyByPattern(String registryKeyNamePattern) {

    	RegistryKey[] rcRegistryKeys = null;
    	List<RegistryKey> registryKeys = new ArrayList<RegistryKey>();
    	
    	// Convert to lower case for easier matching
    	String loweredCasePattern = EnhancedString.lower(registryKeyNamePattern);

    	Iterator<String> iter = m_registryKeys.keySet().iterator();
    	String registryKeyName;
    	
    	while (iter.hasNext()) {
    		registryKeyName = iter.next();
    		
    		// Do a case insensitive match
    		if (registryKeyName.equalsIgnoreCase(loweredCasePattern)) {
    			RegistryKey regKey = m_registryKeys.get(registryKeyName); 
    			registryKeys.add(regKey);
    		}
    	}

    	// Returns null rather than an empty array when nothing matches, so callers must check for
    	// null.
    	if (registryKeys.size() > 0) {
    		rcRegistryKeys = new RegistryKey[registryKeys.size()];
    		rcRegistryKeys = registryKeys.toArray(rcRegistryKeys);
    	}
    	
        return rcRegistryKeys;
    }
    
    /**
     * Converts to string.
     * @return The string representation.
     */
    public String toString() {
        return m_registryKeys.toString();
    }
}
