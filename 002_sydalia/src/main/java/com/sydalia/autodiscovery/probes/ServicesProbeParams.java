package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.ServicesFilter;

/**
 * Abstraction that hold the build parameters for a service probe
 */
public class ServicesProbeParams implements ProbeParams {
    private ServicesFilter m_servicesFilter;

    /**
     * Creates parameters with a new service filter
     */
    public ServicesProbeParams() {
        // A default filter; its contents are decided by ServicesFilter.
        m_servicesFilter = new ServicesFilter();
    }

    /**
     * Creates parameters with the given service filter
     *
     * @param servicesFilter service filter
     */
    public ServicesProbeParams(ServicesFilter servicesFilter) {
        // Kept as given; null makes every other method throw.
        m_servicesFilter = servicesFilter;
    }

    /**
     * Represents the object as string
     *
     * @return the object as string
     */
    public String toString() {
        return m_servicesFilter.toString();
    }

    /**
     * Retrieves the service filter
     *
     * @return service filter
     */
    public ServicesFilter getServicesFilter() {
        return m_servicesFilter;
    }

    /**
     * Adds a service name pattern
     *
     * @param serviceNamePattern service name pattern
     */
    public void addServiceNamePattern(String serviceNamePattern) {
        // Changes the held filter in place, so anyone holding the same filter sees the added
        // pattern.
        m_servicesFilter.addServicePattern(serviceNamePattern);
    }

    /**
     * Adds a service command filter
     *
     * @param commandFilterRegex service command filter
     */
    public void addServiceCommandFilter(String commandFilterRegex) {
        // Calls a setter, so a second call likely replaces the first command filter instead of
        // adding another.
        m_servicesFilter.setCommandFilter(commandFilterRegex);
    }

    /**
     * checks for empty service filer
     *
     * @return true if service filer is empty
     */
    public boolean isEmpty() {
        boolean isEmpty = m_servicesFilter.isEmpty();
        return isEmpty;
    }
}
