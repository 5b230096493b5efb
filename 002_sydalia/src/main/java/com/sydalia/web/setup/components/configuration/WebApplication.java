/*
 * Application whose feature flags are fixed: they come straight from attributes of its
 * "app-versions" node, and every query ignores the Parameters argument and returns the stored
 * value.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class WebApplication extends Application {
	private boolean m_isServer;
	private boolean m_isDynamicInst;
	private boolean m_isExtended;
	private String m_instrumentationDialogId;
	private boolean m_isNetworkSupported; 
	
	/**
	 * Reads the same node that Application.init later checks for "enabled"; attributes that are
	 * missing give false, and a missing dialog id stays whatever getAttributeValue returns.
	 */
	protected void initAppVersionsData(Conf configuration) {
		m_isServer = Boolean.parseBoolean(configuration.getAttributeValue("server"));
		m_isDynamicInst = Boolean.parseBoolean(configuration.getAttributeValue("dynamic-inst"));
		m_isExtended = Boolean.parseBoolean(configuration.getAttributeValue("extended"));
		m_instrumentationDialogId = configuration.getAttributeValue("inst-dialog-id");
		m_isNetworkSupported = Boolean.parseBoolean(configuration.getAttributeValue("network"));
	}
	
	/**
	 * A fresh empty list each call; because of this, Application.isApplicationTypeRelevant finds
	 * no "12." version and returns false when this entry is named as the OA type.
	 */
	public List<ApplicationVersion> getApplicationVersions() {
		return new LinkedList<ApplicationVersion>();
	}
	
	public List<String> getApplicationVersionNames() {
		return new LinkedList<String>();
	}
	
	public boolean isServerSideEnabled(Parameters parameters) {
		return m_isServer;
	}
	
	public boolean isDynamicInstEnabled(Parameters parameters) throws PssInternalException {
		return m_isDynamicInst;
	}

	public boolean isExtendedEnabled(Parameters parameters) throws PssInternalException {
		return m_isExtended;
	}

	public String getInstrumentationDialogId(Parameters parameters) throws PssInternalException {
		return m_instrumentationDialogId;
	}
	
	public boolean isNetworkSupported(Parameters parameters) throws PssInternalException {
		return m_isNetworkSupported;
	}
}
