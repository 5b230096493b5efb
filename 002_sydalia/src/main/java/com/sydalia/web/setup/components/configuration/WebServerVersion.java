/*
 * One web server version, built from a "ver" node: its name, a selected flag and the applications
 * listed under its "applications" child, each created by InstanceFactory as a WebApplication,
 * ErpApplication or other Application subclass. Feature queries pick the application named by the
 * "web-application-used" parameter and pass the same Parameters on, so ERP applications can then
 * choose their own version. The relevance check lets WebServerType hide versions that have no
 * matching application.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WebServerVersion implements Configurable {
	private String m_name;
	private boolean m_isSelected;
	private boolean m_isApplicationsListEnabled;
	private List<Application> m_applications;
	private Map<String, Application> m_applicationsByName;
	
	
	public WebServerVersion() {
		// The list keeps the file order of applications for display, while the map serves lookups
		// by name.
		m_applications = new LinkedList<Application>();
		m_applicationsByName = new HashMap<String, Application>();
	}
	
	
	public void init(Conf configuration) throws Exception {
		m_name = configuration.getAttributeValue("name");
		m_isSelected = Boolean.parseBoolean(configuration.getAttributeValue("selected"));

		Conf applicationsConf = configuration.getConf("applications");
		// The "enabled" flag is only stored; the applications are loaded whether or not it is
		// true.
		m_isApplicationsListEnabled = Boolean.parseBoolean(applicationsConf.getAttributeValue("enabled"));
		Iterator<Conf> iter = applicationsConf.getConfs("app");
		while(iter.hasNext()) {
			Conf applicationConf = iter.next();
			Application application = (Application)InstanceFactory.newInstance(applicationConf);
			m_applications.add(application);
			// If two applications share a name, both stay in the list but getApplication returns
			// the later one.
			m_applicationsByName.put(application.getName(), application);
		}
	}

	public String getName() {
		return m_name;
	}
	
	public boolean isApplicationsListEnabled() {
		return m_isApplicationsListEnabled;
	}
	
	public boolean isSelected() {
		return m_isSelected;
	}
	
	public List<Application> getApplicationsList() {
		return m_applications;
	}
	
	/**
	 * Returns a new list in file order; a null type makes every application relevant, so all names
	 * are returned.
	 */
	public List<String> getApplicationNamesList(String applicationType) throws PssInternalException {
		List<String> applications = new LinkedList<String>();
		for (Application application : m_applications) {
			if (application.isApplicationTypeRelevant(applicationType))
				applications.add(application.getName());
		}
		return applications;
	}
	
	/**
	 * An unknown or null application name throws InfraException instead of returning null, so
	 * every feature query below fails the same way.
	 */
	public Application getApplication(Parameters parameters) throws PssInternalException {
		String applicationType = parameters.getParameterValue("web-application-used", true);
		Application application = m_applicationsByName.get(applicationType);
		if (application == null) 
			throw new InfraException(null, "invalid application type: " + applicationType);
		return application;
	}
	
	/**
	 * The lookup is repeated for each query rather than cached, since the Parameters may differ
	 * from call to call.
	 */
	public boolean isServerSideEnabled(Parameters parameters) throws PssInternalException {
		return getApplication(parameters).isServerSideEnabled(parameters);
	}
	
	public boolean isDynamicInstEnabled(Parameters parameters) throws PssInternalException {
		return getApplication(parameters).isDynamicInstEnabled(parameters);
	}
	
	public boolean isNetworkSupported(Parameters parameters) throws PssInternalException {
		return getApplication(parameters).isNetworkSupported(parameters);
	}
	
	public boolean isExtendedEnabled(Parameters parameters) throws PssInternalException {
		return getApplication(parameters).isExtendedEnabled(parameters);
	}
	
	/**
	 * Accepts a type if any application does; since Application accepts types not found in
	 * APPLICATION_TYPES, a version with at least one application accepts such types, while a
	 * version with no applications rejects every non-null type.
	 */
	public boolean isApplicationTypeRelevant(String applicationType) throws PssInternalException {
		if (applicationType == null) 
			return true;
		for (Application application : m_applications) {
			if (application.isApplicationTypeRelevant(applicationType)) 
				return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return m_name;
	}
}
