/*
 * Holds a snapshot of a JavaDetectorEntry's settings: message code, response type, target OS type,
 * init parameters, technology and response processor name, copied once in the package-private
 * constructor.
 */
package com.sydalia.autodiscovery.detectors;

import java.util.List;

public class DetectorConfig {
	private String m_messageCode;
	private String m_responseType;
	private String m_targetOSType;
	private List<String> m_initParams;
	private String m_technologyName;
	private String m_detectorResponseProcessorName;
	
	public String getTechnologyName() {
		return m_technologyName;
	}

	/**
	 * Values are read at construction, so a later setTargetOSType on the entry is not reflected
	 * here; the parameter list is whatever object getParams returned.
	 */
	DetectorConfig(JavaDetectorEntry javaDetectorEntry) {
		m_messageCode = javaDetectorEntry.getMessageCode();
		m_responseType = javaDetectorEntry.getResponseType();
		m_targetOSType = javaDetectorEntry.getTargetOSType();
		m_initParams = javaDetectorEntry.getParams();
		m_technologyName = javaDetectorEntry.getTechnologyName();
		m_detectorResponseProcessorName = javaDetectorEntry.getDetectorResponseProcessorName();
	}

	public String getMessageCode() {
		return m_messageCode;
	}

	public String getResponseType() {
		return m_responseType;
	}

	public String getTargetOSType() {
		return m_targetOSType;
	}

	public List<String> getInitParams() {
		return m_initParams;
	}

	/**
	 * Changes only this config's value, not the entry it was built from.
	 */
	public void setTargetOSType(String targetOSType) {
		m_targetOSType = targetOSType;
	}
	
	public String getDetectorResponseProcessorName() {
		return m_detectorResponseProcessorName;
	}
	
	public String toString() {
		return "DetectorConfig:" +
				"\nMsgCode: " + m_messageCode + 
				"\nresponse Type:" + m_responseType +
				"\nTarget OS Type:" + m_targetOSType + 
				"\nParameters:" + m_initParams + 
				"\nTechnology:" + m_technologyName +
				"\nDetectorResponseProcessorName:" + m_detectorResponseProcessorName;
	}
	
}
