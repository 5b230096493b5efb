package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.Service;
import com.sydalia.autodiscovery.detectors.Services;

/**
 * Abstraction that holds the result for a service probe
 * The result snapshot includes a list of services (service name, service command, and service pid)
 */
public class ServicesProbeResult implements ProbeResult {
    /**
     * The pid is kept as the string read from output and is not parsed as a number.
     */
    private Services m_services;

    /**
     * Creates an empty result
     */
    public ServicesProbeResult() {
        m_services = new Services();
    }

    /**
     * Add a service to the service probe result
     *
     * @param name service name
     * @param command service command
     * @param pid service process ID
     */
    public void addService(String name, String command, String pid) {
        // setService, not add: whether a repeated name replaces an entry is decided by Services.
        m_services.setService(name, command, pid);
    }

    /**
     * retrieves the services that match the given service name pattern and service command regex
     *
     * @param serviceNamePattern service name pattern
     * @param commandFilter service command filter
     * @return the services that match the given parameters
     */
    public Service[] getServicesByNamePattern(String serviceNamePattern, String commandFilter) {
        // Both arguments go to Services unchanged; how they match is decided there.
        return m_services.getServiceByNamePattern(serviceNamePattern, commandFilter);
    }


    /**
     * Returns all services
     *
     * @return The services
     */
    public Service[] getServices() {
        return m_services.getServices();
    }

    /**
     * Represents the object as string
     *
     * @return the object as string
     */
    public String toString() {
        return m_services.toString();
    }
}
