package com.sydalia.autodiscovery.detectors;

import java.util.HashMap;
import java.util.Map;

/**
 *    Represents a Windows Registry key.
 */
public class RegistryKey {
    
    private String m_name;
    private Map<String, String> m_registryValues;
    
    /** Constructs a RegistryKey object.
     * @param name The name of the registry key.
     */
    public RegistryKey(String name) {
        m_name = name;
        m_registryValues = new HashMap<String, String>();
    }

    /**
     *    Adds a value to the registry key.
     * @param value The value name.
     */
    public void addRegistryValue(String value, String values) {
        // Both arguments are stored as given: the first is the value name and the second its data.
        // Adding the same name again replaces the earlier data.
        m_registryValues.put(value, values);
    }

    /**
     * Gets the registry value, given the registry value name.
     * @param registryValue The name of the registry value.
     * @return The registry value.
     */
    public String getRegistryValue(String registryValue) {
        return m_registryValues.get(registryValue);
    }

    /**
     *    Gets the registry key name.
     * @return The registry key name.
     */
    public String getName() {
        return m_name;
    }
    
    /**
     *    Gets all of the registry values for this registry key.
     * @return A map of registry value name and value.
     */
    public Map<String, String> getRegistryValues() {
        return m_registryValues;
    }
    
    /**
     * Two keys are equal only when both the name and every name/data pair match.
     */
    public boolean equals(Object obj) {
        boolean rc = false;
        
        if (obj instanceof RegistryKey) {
            RegistryKey newRegistryKey = (RegistryKey)obj;
            
            if (m_name.equals(newRegistryKey.getName()) &&
                    m_registryValues.equals(newRegistryKey.getRegistryValues())) {
                rc = true;
            }
        }
        
        return rc;
    }
    
    public int hashCode() {
        // The string includes the name and all values, so the hash changes whenever a value is
        // added.
        return this.toString().hashCode();
    }
    
    public String toString() {
        return new StringBuffer().append("Registry key name: ").
        append(m_name).append(" Values:").
        append(m_registryValues).toString();
    }
}
