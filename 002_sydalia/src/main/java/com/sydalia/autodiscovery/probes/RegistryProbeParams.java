package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.RegistryFilter;

/**
 * Abstraction that hold the build parameters for a registry probe
 */
public class RegistryProbeParams implements ProbeParams {
    private RegistryFilter m_registryFilter;

    /**
     * Creates parameters with a new registry filter
     */
    public RegistryProbeParams() {
        // The default filter is built with true; which setting that enables is left to
        // RegistryFilter.
        m_registryFilter = new RegistryFilter(true);
    }

    /**
     * Creates parameters with the given registry filter
     * @param registryFilter RegistryFilter
     */
    public RegistryProbeParams(RegistryFilter registryFilter) {
        // The given filter is kept as is; passing null makes addRegistryKeyPattern, toString and
        // isEmpty throw.
        m_registryFilter = registryFilter;
    }

    /**
     * adds a registry key pattern
     * @param registryKeyPattern registry key pattern
     */
    public void addRegistryKeyPattern(String registryKeyPattern) {
        // Changes the held filter in place, so a filter passed to the constructor or setter sees
        // the new pattern too.
        m_registryFilter.addRegistryKeyPattern(registryKeyPattern);
    }

    /**
     * Sets the registry filter
     * @param registryFilter RegistryFilter
     */
    public void setRegistryFilter(RegistryFilter registryFilter) {
        m_registryFilter = registryFilter;
    }

    /**
     * Represents the object as string
     * @return the object as string
     */
    public String toString() {
        return m_registryFilter.toString();
    }

    /**
     * Retrieves the registry filter
     * @return registry filter
     */
    public RegistryFilter getRegistryFilter() {
        return m_registryFilter;
    }

    /**
     * checks for empty registry filter
     * @return true if registry filter is empty
     */
    public boolean isEmpty() {
        boolean isEmpty = m_registryFilter.isEmpty();
        return isEmpty;
    }
}
