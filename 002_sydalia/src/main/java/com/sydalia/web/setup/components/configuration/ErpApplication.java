/*
 * Application whose features depend on a chosen version: the hook reads every "ver" child into an
 * ordered list and a name map, and each feature query looks up the version named by the
 * "web-application-used-version" parameter and returns that version's setting.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ErpApplication extends Application {
	private List<ApplicationVersion> m_versions;
	private Map<String, ApplicationVersion> m_versionsByName;
	
	public ErpApplication() {
		m_versions = new ArrayList<ApplicationVersion>();
		m_versionsByName = new HashMap<String, ApplicationVersion>();
	}


	/**
	 * Called from Application.init with the "app-versions" node; versions are appended, so calling
	 * init twice on one object would list them twice.
	 */
	protected void initAppVersionsData(Conf appVersionsConf) {
		Iterator<Conf> iter = appVersionsConf.getConfs("ver");
		while(iter.hasNext()) {
			Conf versionConf = iter.next();
			ApplicationVersion version = (ApplicationVersion)InstanceFactory.newInstance(versionConf);
			m_versions.add(version);
			// With duplicate names the map keeps the last version while the list keeps all, so
			// getApplicationVersion may return a different entry than the first one listed.
			m_versionsByName.put(version.getName(), version);
		}
	}
	
	public List<ApplicationVersion> getApplicationVersions() {
		return m_versions;
	}
	
	/**
	 * Builds a new list on every call, so callers may change it without touching m_versions.
	 */
	public List<String> getApplicationVersionNames() {
		List<String> applicationVersions = new LinkedList<String>();
		for (ApplicationVersion version : m_versions) {
			applicationVersions.add(version.getName());
		}
		return applicationVersions;
	}
	
	/**
	 * A name not in the map, including null, throws InfraException naming the bad value rather
	 * than returning null.
	 */
	public ApplicationVersion getApplicationVersion(Parameters parameters) throws PssInternalException {
		String version = parameters.getParameterValue("web-application-used-version", true);
		ApplicationVersion applicationVersion = m_versionsByName.get(version);
		if (applicationVersion == null) 
			throw new InfraException(null, "invalid application version: " + version);
		return applicationVersion;
	}

	/**
	 * Each query repeats the lookup, so a wrong version parameter surfaces as InfraException from
	 * whichever feature is asked first.
	 */
	public boolean isServerSideEnabled(Parameters parameters) throws PssInternalException {
		return getApplicationVersion(parameters).isServerSideEnabled();
	}
	
	public boolean isDynamicInstEnabled(Parameters parameters) throws PssInternalException {
		return getApplicationVersion(parameters).isDynamicInstEnabled();
	}
	
	public boolean isNetworkSupported(Parameters parameters) throws PssInternalException {
		return getApplicationVersion(parameters).isNetworkSupported();
	}

	public boolean isExtendedEnabled(Parameters parameters) throws PssInternalException {
		return getApplicationVersion(parameters).isExtendedEnabled();
	}

	public String getInstrumentationDialogId(Parameters parameters) throws PssInternalException {
		return getApplicationVersion(parameters).getInstrumentationDialogId();
	}
	
}
