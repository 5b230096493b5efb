package com.sydalia.autodiscovery.detectors;

import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *   Represents a set of services
 */
public class Services {

	private Set<Service> m_services;

	public Services() {
		m_services = new HashSet<Service>();
	}

	public void setService(String serviceName, String serviceCommand,
			String servicePid) {
		Service newService = new Service(serviceName, serviceCommand,
				servicePid);
		// Held in a set, so adding a service with the same name and command as one already present
		// may leave it out.
		m_services.add(newService);
	}

	public Service[] getServiceByNamePattern(String serviceNamePattern,
			String commandFilter) {
		Service[] rcServices = null;
		List<Service> services = new ArrayList<Service>();

		// Convert to lower case for easier matching
		String loweredCasePattern;
		if (serviceNamePattern != null) {
			loweredCasePattern = EnhancedString.lower(serviceNamePattern);
		} else {
			loweredCasePattern = "";
		}

		Iterator<Service> iter = m_services.iterator();
		Service service;
		String serviceName;

		while (iter.hasNext()) {
			service = iter.next();

			// Match by name
			serviceName = EnhancedString.lower(service.getServiceName());

			// The lowered name matches when it fully matches the pattern as a regular expression,
			// equals it, or the pattern is blank.
			if (serviceName.matches(loweredCasePattern)
					|| serviceName.equals(loweredCasePattern)
					|| loweredCasePattern.equals("")) {
				// a blank service pattern matches all services

				if (commandFilter != null) {
					// Match by command line
					String commandName = service.getServiceCommand();

					// A case-sensitive substring test, not a regular expression; a null command
					// filter accepts every service.
					if (commandName.indexOf(commandFilter) >= 0) {
						services.add(service);
					}
				} else { // No command line name filter
					services.add(service);
				}
			}
		}

		// Returns null rather than an empty array when nothing matches.
		if (services.size() > 0) {

			rcServices = new Service[services.size()];
			rcServices = services.toArray(rcServices);
		}

		return rcServices;
	}

	/**
	 * Get ALL services
	 * 
	 * @return all services, or null if there are none
	 */
	public Service[] getServices() {
		// A null pattern becomes blank and a null command filter is skipped, so every service is
		// returned.
		return getServiceByNamePattern(null, null);
	}

	public String toString() {
		return m_services.toString();
	}

}
