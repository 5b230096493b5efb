/*
 * Abstract base for one application entry under a web server version, built from a configuration
 * node. init reads the name and the selected flag, then hands the "app-versions" child to the
 * subclass hook initAppVersionsData, and only after that reads that child's "enabled" attribute.
 * Subclasses answer the per-feature queries from the request Parameters. The static type-mapping
 * helper and the relevance filter are also used by WebServerVersion and WebServerType to decide
 * which entries to offer for a given application type.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;

import java.util.List;

public abstract class Application implements Configurable {
	private String m_name;
	private boolean m_isSelected;
	private boolean m_isVersionsEnabled;

	/**
	 * Relevance checks use String.contains on this comma-joined text, so any substring of it
	 * counts as listed: both "Web" and "Oracle" are treated as known types.
	 */
	static final String APPLICATION_TYPES = "Web,SharePoint,Siebel,Oracle Applications,PeopleSoft";

	
	public void init(Conf configuration) throws Exception {
		m_name = configuration.getAttributeValue("name");
		m_isSelected = Boolean.parseBoolean(configuration.getAttributeValue("selected"));

		// The subclass hook runs before the enabled flag is read, so it sees the same node but
		// cannot rely on m_isVersionsEnabled being set yet.
		Conf appVersionsConf = configuration.getConf("app-versions");
		initAppVersionsData(appVersionsConf);
		m_isVersionsEnabled = Boolean.parseBoolean(appVersionsConf.getAttributeValue("enabled"));
	}

	protected abstract void initAppVersionsData(Conf appVersionsConf);

	public String getName() {
		return m_name;
	}
	
	public boolean isSelected() {
		return m_isSelected;
	}
	
	public boolean isVersionListEnabled() {
		return m_isVersionsEnabled;
	}

	/**
	 * 
	 * @return a list of ApplicationVersion
	 */
	public abstract List<ApplicationVersion> getApplicationVersions();
	
	/**
	 * 
	 * @return a list of String with the application version names
	 */
	public abstract List<String> getApplicationVersionNames();
	
	public abstract boolean isServerSideEnabled(Parameters parameters) throws PssInternalException;
	
	public abstract boolean isDynamicInstEnabled(Parameters parameters) throws PssInternalException;
	
	public abstract boolean isNetworkSupported(Parameters parameters) throws PssInternalException;
	
	public abstract boolean isExtendedEnabled(Parameters parameters) throws PssInternalException;

	public abstract String getInstrumentationDialogId(Parameters parameters) throws PssInternalException;
	
	/**
	 * Maps "Oracle Application Servlet V12" to the OA enum text and returns any other value
	 * unchanged; a null argument throws on the equals call.
	 */
	public static String getFixedApplicationType(String applicationType) {
		if (applicationType.equals("Oracle Application Servlet V12"))
			return WebApplicationTypeEnum.OA.toString();
		return applicationType;
	}
	
	/**
	 * Trace: null gives true; a type not found in APPLICATION_TYPES gives true; otherwise it is
	 * true only when it equals this entry's name, and for OA only if some version name starts with
	 * "12.", so an OA entry with versions "11.5" and "12.1" matches, one with only "11.5" does
	 * not.
	 */
	public boolean isApplicationTypeRelevant(String applicationType) throws PssInternalException {
		if (applicationType == null) 
			return true;
		applicationType = getFixedApplicationType(applicationType);
		if (!APPLICATION_TYPES.contains(applicationType)) 
			return true;
		if (getName().equals(applicationType)) {
			if (WebApplicationTypeEnum.OA.toString().equals(applicationType)) {
				for (ApplicationVersion version : getApplicationVersions()) {
					if (version.getName().startsWith("12.")) 
						return true;
				}
				return false;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return m_name;
	}
}
