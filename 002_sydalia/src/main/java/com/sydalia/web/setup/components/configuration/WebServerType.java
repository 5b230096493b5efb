/*
 * Describes one web server type from a "web-server" node: its name, which operating systems it
 * runs on, dialog options, cluster options and either a list of versions or fixed feature flags.
 * init reads the child nodes in a set order and finishes with handleVersions, which picks between
 * the two feature sources. Feature queries then either use the stored flags or walk down the tree
 * (version from "web-server-version", then application, then for ERP the application version)
 * using the same Parameters. The relevance methods filter types and versions for a given
 * application type.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WebServerType implements Configurable {
	private String m_name;
	private boolean m_isValidForWindows;
	private boolean m_isValidForUnix;
	private String m_resourceId;
	
	/**
	 * Dialog options read from optional children of "dialog"; see initOptionalDetails for their
	 * defaults.
	 */
	private boolean m_detectedWebSiteEnabled;
	private boolean m_installDirMandatory;
	private boolean m_configFileEnabled;
	private boolean m_versionsListEnabled;
	
	private boolean m_isClusterSupport;
	private boolean m_isClusterUniqueIdentifiers;
	
	/**
	 * Filled only when the versions list is enabled; otherwise it stays empty.
	 */
	private List<WebServerVersion> m_versions;
	private Map<String, WebServerVersion> m_versionsByName;
	 
	/**
	 * Boxed and left null unless the versions list is disabled; isNetworkSupported unboxes it only
	 * on that path.
	 */
	private Boolean m_isNetworkSupported;
	private boolean m_isServer;
	private boolean m_isDynamicInst;
	private boolean m_isExtended;
	
	
	public WebServerType() {
		m_versions = new ArrayList<WebServerVersion>();
		m_versionsByName = new HashMap<String, WebServerVersion>();
	}
	
	
	public void init(Conf configuration) throws Exception {
		// Reads "name" with getString, unlike the nested classes that read a "name" attribute.
		m_name = configuration.getString("name");
		
		// The "cluster", "os", "dialog" and "versions-list" children are required; getConf
		// failures propagate out of init, whereas the dialog's inner children are optional.
		Conf clusterConf = configuration.getConf("cluster");
		m_isClusterSupport = Boolean.parseBoolean(clusterConf.getAttributeValue("support"));
		m_isClusterUniqueIdentifiers = Boolean.parseBoolean(clusterConf.getAttributeValue("unique-identifiers"));
		
		Conf osConf = configuration.getConf("os");
		m_isValidForUnix = Boolean.parseBoolean(osConf.getAttributeValue("unix"));
		m_isValidForWindows = Boolean.parseBoolean(osConf.getAttributeValue("windows"));
		
		Conf dialogConf = configuration.getConf("dialog");
		m_resourceId = dialogConf.getAttributeValue("resourceId");
		m_configFileEnabled = initOptionalDetails(dialogConf, "config-file", false);
		m_detectedWebSiteEnabled = initOptionalDetails(dialogConf, "detected-web-site", false);
		// Only install-dir defaults to true, so a type with no "install-dir" element still
		// requires an install directory, while config-file and detected-web-site default to off.
		m_installDirMandatory = initOptionalDetails(dialogConf, "install-dir", true);
		
		handleVersions(configuration);
	}

	/**
	 * Exactly one source of feature flags is set up: with "enabled" true the versions are loaded
	 * and the four fixed flags stay false or null, otherwise the flags come from the same node's
	 * attributes and no versions are loaded.
	 */
	private void handleVersions(Conf configuration) {
		Conf versionsXml = configuration.getConf("versions-list");
		m_versionsListEnabled = Boolean.parseBoolean(versionsXml.getAttributeValue("enabled"));
		
		if (m_versionsListEnabled) {
			handleVersionsListData(versionsXml);
		} else {
			m_isServer = Boolean.parseBoolean(versionsXml.getAttributeValue("server"));
			m_isDynamicInst = Boolean.parseBoolean(versionsXml.getAttributeValue("dynamic-inst"));
			m_isExtended = Boolean.parseBoolean(versionsXml.getAttributeValue("extended"));
			m_isNetworkSupported = Boolean.valueOf(Boolean.parseBoolean(versionsXml.getAttributeValue("network")));
		}
	}
	
	/**
	 * Protected, so a subclass can change how versions are read; duplicate names keep all entries
	 * in the list but only the last one in the map.
	 */
	protected void handleVersionsListData(Conf versionsConf) {
		Iterator<Conf> iter = versionsConf.getConfs("ver");
		while(iter.hasNext()) {
			Conf versionConf = iter.next();
			WebServerVersion version = (WebServerVersion)InstanceFactory.newInstance(versionConf);
			m_versions.add(version);
			m_versionsByName.put(version.getName(), version);
		}
	}
	
	/**
	 * A ConfigurationException from getConf, meaning the element is absent, returns the default;
	 * if the element exists, a missing "enabled" attribute still parses to false rather than the
	 * default.
	 */
	private boolean initOptionalDetails(Conf conf, String elementName, boolean defaultValue) {
		try {
			Conf innerConf = conf.getConf(elementName);
			return Boolean.parseBoolean(innerConf.getAttributeValue("enabled"));
		}
		catch (ConfigurationException e) { //element was not found inside configuration
			return defaultValue;
		}
	}

	public String getName() {
		return m_name;
	}
	
	/**
	 * Any OS type other than OsTypeWindows is treated as Unix.
	 */
	public boolean isValid(DbServer dbServer) throws PssInternalException {
		if (dbServer.getOsType() instanceof OsTypeWindows)
			return m_isValidForWindows;
		return m_isValidForUnix;
	}
	
	public String getDialogResorceId() {
		return m_resourceId;
	}
	
	public List<WebServerVersion> getWebServerVersions() {
		return m_versions;
	}
	
	/**
	 * Keeps version order and includes a version if any of its applications is relevant; a null
	 * type includes every version.
	 */
	public List<String> getWebServerVersionNames(String applicationType) throws PssInternalException {
		List<String> webServerVersions = new LinkedList<String>();
		for (WebServerVersion version : m_versions) {
			if (version.isApplicationTypeRelevant(applicationType))
				webServerVersions.add(version.getName());
		}
		return webServerVersions;
	}
	
	public WebServerVersion getWebServerVersion(Parameters parameters) throws PssInternalException {
		String version = parameters.getParameterValue("web-server-version", true);
		return getWebServerVersion(version);
	}
	
	/**
	 * Unknown or null version names raise InfraException.
	 */
	public WebServerVersion getWebServerVersion(String version) throws PssInternalException {
		WebServerVersion webServerVersion = m_versionsByName.get(version);
		if (webServerVersion == null) 
			throw new InfraException(null, "invalid web server version: " + version);
		return webServerVersion;
	}
	
	public boolean isVersionListEnabled() {
		return m_versionsListEnabled;
	}

	/**
	 * With a versions list each query resolves the version, then the application, and may throw
	 * InfraException at either step if a parameter names an unknown entry.
	 */
	public boolean isServerSideEnabled(Parameters parameters) throws PssInternalException {
		if (isVersionListEnabled())
			return getWebServerVersion(parameters).isServerSideEnabled(parameters);
		return m_isServer;
	}
	
	public boolean isDynamicInstEnabled(Parameters parameters) throws PssInternalException {
		if (isVersionListEnabled())
			return getWebServerVersion(parameters).isDynamicInstEnabled(parameters);
		return m_isDynamicInst;
	}
	
	public boolean isNetworkSupported(Parameters parameters) throws PssInternalException {
		if (isVersionListEnabled())
			return getWebServerVersion(parameters).isNetworkSupported(parameters);
		// Reached only when the versions list is disabled, which is exactly when handleVersions
		// assigned this field, so unboxing does not meet null here.
		return m_isNetworkSupported.booleanValue();
	}
	
	public boolean isExtendedEnabled(Parameters parameters) throws PssInternalException {
		if (isVersionListEnabled())
			return getWebServerVersion(parameters).isExtendedEnabled(parameters);
		return m_isExtended;
	}

	/**
	 * @return true if the collectors installation should provide a path for the web configuration file
	 */
	public boolean isConfigFileEnabled() {
		return m_configFileEnabled;
	}
	
	/**
	 * @return true if the collectors installation should provide the option to select a detected website
	 */
	public boolean isDetectedWebSiteEnabled() {
		return m_detectedWebSiteEnabled;
	}
	
	/**
	 * @return true if the collectors installation should need install dir for the web server
	 */
	public boolean isInstallDirMandatory() {
		return m_installDirMandatory;
	}
	
	/**
	 * @return true if the provided web server type supports cluster installation
	 */
	public boolean isClusterSupport() {
		return m_isClusterSupport;
	}
	
	/**
	 * @return true if the provided web server type requires unique identifiers for cluster installation
	 */
	public boolean isClusterUniqueIdentifiers() {
		return m_isClusterUniqueIdentifiers;
	}
	
	/**
	 * Trace: null gives true; "SAP Portal" is accepted only by the type whose name equals the
	 * SAP_WAS_J2EE code; a type with no versions accepts any type not found in APPLICATION_TYPES;
	 * otherwise some version must accept it. Example: a type with no versions and the argument
	 * "Siebel" returns false because the loop has nothing to check.
	 */
	public boolean isApplicationTypeRelevant(String applicationType) throws PssInternalException {
		if (applicationType == null) 
			return true;
		applicationType = Application.getFixedApplicationType(applicationType);
		if (applicationType.equals("SAP Portal")) {
			if (m_name.equals(WebServerTypeCode.SAP_WAS_J2EE.getCode())) 
				return true;
			return false;
		}
		if (m_versions.size() == 0 && !Application.APPLICATION_TYPES.contains(applicationType)) 
			return true;
		for (WebServerVersion version : m_versions) {
			if (version.isApplicationTypeRelevant(applicationType)) 
				return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return m_name;
	}
	
}
