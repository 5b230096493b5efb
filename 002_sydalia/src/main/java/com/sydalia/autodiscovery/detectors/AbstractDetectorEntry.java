/*
 * Builds a detector description from a JDOM element. init reads the message code, target OS type,
 * technology and class name into fields, plus two optional attributes, and the getters expose them
 * to detectors and to AbstractDetectorResponse.getPartialFailure. Subclasses choose which
 * attribute holds the class name through getClassAttributeName.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;

import org.jdom.Attribute;
import org.jdom.Element;

public abstract class AbstractDetectorEntry implements DetectorEntry , XMLReadSerializable {

	protected static final String MSG_CODE = "messageCode";
	protected static final String TARGET_OS_TYPE = "targetOSType";
	protected static final String TECHNOLOGY = "technology";
	protected static final String REQUIRED_OUTPUT_PROPERTIES = "requiredOutProperties";
	private static final String REQUIRED_OUTPUT_PROPERTIES_DELIMITER = ",";
	private static final String DETECTOR_RESPONSE_PROCESSOR = "detectorResponseProcessor";
	private String m_messageCode;
	private String m_targetOSType;
	private String m_techonologyName;
	/**
	 * Starts as an empty array, so loops over the required properties run zero times when the
	 * attribute is absent.
	 */
	private String[] m_requiredOutProperties = new String[0];
	private String m_className;
	private String m_detectorResponseProcessorName;

	/**
	 * init runs here, before any subclass constructor body, so a subclass's getClassAttributeName
	 * must not depend on its own fields.
	 */
	public AbstractDetectorEntry(Element xmlElement) {
		init(xmlElement);
	}
	
	public void init(Element detectorElement) {
		// getAttribute returns null for a missing attribute, so these four attributes must be
		// present or getValue fails; the two optional attributes below are null-checked instead.
		m_messageCode = detectorElement.getAttribute(MSG_CODE).getValue();
		m_targetOSType = detectorElement.getAttribute(TARGET_OS_TYPE).getValue();
		m_techonologyName = detectorElement.getAttribute(TECHNOLOGY).getValue();
		m_className = detectorElement.getAttribute(getClassAttributeName()).getValue();
		Attribute requriedOutputProp = detectorElement.getAttribute(REQUIRED_OUTPUT_PROPERTIES);
		if (requriedOutputProp != null) {
			String output = requriedOutputProp.getValue();
			// For example "homeDir,version" becomes two property names, split on the comma
			// delimiter.
			m_requiredOutProperties = StringUtils.stringToArray(output,REQUIRED_OUTPUT_PROPERTIES_DELIMITER);			
		}
		
		Attribute resposneProcessorAttribute = detectorElement.getAttribute(DETECTOR_RESPONSE_PROCESSOR);
		if (resposneProcessorAttribute != null) {
			m_detectorResponseProcessorName = resposneProcessorAttribute.getValue(); 
		}
		
	}

	public String getClassName() {
		return m_className;
	}

	public String getMessageCode() {
		return m_messageCode;
	}

	public String getTargetOSType() {
		return m_targetOSType;
	}

	public String getTechnologyName() {
		return m_techonologyName;
	}

	/**
	 * Lets AbstractHostDetector.setTargetOSType override, after construction, the OS type read
	 * from XML.
	 */
	public void setTargetOSType(String type) {
		m_targetOSType = type;
	}
	
	public String[] getRequiredOutProperties() {
		return m_requiredOutProperties;
	}

	public abstract String getClassAttributeName();

	/**
	 * Object.clone copies fields by reference, so a clone shares the required-properties array
	 * with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Class Name:" + m_className);
		buffer.append("\nMessage Code:" + m_messageCode);
		buffer.append("\nTarget os type:" + m_targetOSType);
		buffer.append("\nTechnology name:" + m_techonologyName);
		buffer.append("\nDetector Response Processor:" + m_detectorResponseProcessorName);
		buffer.append("\nDetector Required output properties:" + StringUtils.getConcatenatedString(m_requiredOutProperties, REQUIRED_OUTPUT_PROPERTIES_DELIMITER));
		return buffer.toString();
	}
	
	public String getDetectorResponseProcessorName() {
		return m_detectorResponseProcessorName;
	}

}
