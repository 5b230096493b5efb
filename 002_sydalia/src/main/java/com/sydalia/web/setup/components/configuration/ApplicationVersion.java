/*
 * Holds one application version's settings, read once by init from a "ver" configuration node and
 * then exposed through plain getters; ErpApplication creates these and forwards its feature
 * queries to the one selected by the request Parameters.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

public class ApplicationVersion implements Configurable {
	private String m_name;
	private boolean m_isServer;
	private boolean m_isDynamicInst;
	private boolean m_isExtended;
	private boolean m_isSelected;
	private boolean m_isNetworkSupported;
	private String m_instrumentationDialogId;
	
	
	public void init(Conf configuration) throws Exception {
		m_name = configuration.getAttributeValue("name");
		m_instrumentationDialogId = configuration.getAttributeValue("inst-dialog-id");
		// Boolean.parseBoolean yields true only for "true" in any letter case; a missing attribute
		// or any other text gives false, so every flag defaults to off.
		m_isServer = Boolean.parseBoolean(configuration.getAttributeValue("server"));
		m_isDynamicInst = Boolean.parseBoolean(configuration.getAttributeValue("dynamic-inst"));
		m_isExtended = Boolean.parseBoolean(configuration.getAttributeValue("extended"));
		m_isSelected = Boolean.parseBoolean(configuration.getAttributeValue("selected"));
		m_isNetworkSupported = Boolean.parseBoolean(configuration.getAttributeValue("network"));
	}
	
	public String getName() {
		return m_name;
	}
	
	public boolean isSelected() {
		return m_isSelected;
	}

	public boolean isNetworkSupported() {
		return m_isNetworkSupported;
	}

	public boolean isServerSideEnabled() {
		return m_isServer;
	}
	
	public boolean isDynamicInstEnabled() {
		return m_isDynamicInst;
	}
	
	public boolean isExtendedEnabled() {
		return m_isExtended;
	}
	
	public String getInstrumentationDialogId() {
		return m_instrumentationDialogId;
	}

}
