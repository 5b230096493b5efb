package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.RegistryKey;
import com.sydalia.autodiscovery.detectors.RegistryKeys;

/**
 * Abstraction that holds the result for a registry probe
 * The result snapshot includes a list of registry keys (parent-child registry keys, key values and key values)
 */
public class RegistryProbeResult implements ProbeResult {
    private RegistryKeys m_registryKeys;

    /**
     * Creates an empty result
     */
    public RegistryProbeResult() {
        m_registryKeys = new RegistryKeys();
    }

    /**
     * Add a registry key
     * @param name key regsistry path
     * @param value key value
     * @param values key vales
     */
    public void addRegistryKey(String name, String value, String values) {
        // A key path seen several times maps to one RegistryKey that collects every value.
        RegistryKey key = m_registryKeys.getOrCreateRegistryKey(name);
        // value and values may be null when the line had fewer fields or values were not
        // requested.
        key.addRegistryValue(value, values);
    }

    /**
     * retrieves a registry key, given the key's registry path
     * @param registryKey regsistry path
     * @return a RegistryKey object
     */
    public RegistryKey getRegistryKey(String registryKey) {
        return m_registryKeys.getRegistryKey(registryKey);
    }

    /**
     * The registry keys holder
     * @return the registry keys snapshot
     */
    public RegistryKeys getRegistryKeys() {
        return m_registryKeys;
    }

    /**
     * Represents the object as string
     * @return the object as string
     */
    public String toString() {
        return m_registryKeys.toString();
    }
}
