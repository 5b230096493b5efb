/*
 * Keeps an ordered array of per-output-property settings for one command, built either column-wise
 * from comma separated attribute values or by appending ready-made OutputPropertyMetaData objects.
 * Each string attribute fills one field across all entries by position, so the first such call
 * fixes the number of properties and every later call must supply the same count. Lookups go by
 * position through getMetaData() or by name, and hasDefaultOutput reports whether any entry
 * carries a default value template.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.StringUtils;

/**
 * Holds meta data for all the output properties of a certain command.
 */
public class OutputPropertiesMetaData {
	
	public static final String OUT_PROPERTY = "outProperty";
	public static final String OUT_IS_FILE = "outIsFile";
	public static final String OUT_DEFAULT_VALUE = "outDefaultValue";
	public static final String OVERRIDE_PROPERTY = "overrideProperty";
	/**
	 * Lists the attribute names that addMetaData(String, String) recognises; any other name falls
	 * through to setting the property name.
	 */
	public static final String[] OUTPUT_PROPERTIES_NAMES = new String[]{OUT_PROPERTY, OVERRIDE_PROPERTY, OUT_IS_FILE, OUT_DEFAULT_VALUE};

	private boolean m_enableEmptyOutputProperties = false;
	/**
	 * Starts empty rather than null, so the length checks and loops below work before any metadata
	 * is added.
	 */
	private OutputPropertyMetaData[] m_outputPropertiesMetaData = new OutputPropertyMetaData[0];
	
	protected void setEnableEmptyOutputProperties(boolean enableEmptyOutputProperties) {
		m_enableEmptyOutputProperties = enableEmptyOutputProperties;
	}
	
	public boolean getEnableEmptyOutputProperties() {
		return m_enableEmptyOutputProperties;
	}
	
	public OutputPropertyMetaData[] getMetaData() {
		return m_outputPropertiesMetaData;
	}
	
	/**
	 * Linear search that returns the first entry whose name equals propertyName, or null when none
	 * matches.
	 */
	public OutputPropertyMetaData getMetaData(String propertyName) {
		OutputPropertyMetaData result = null;
		
		for (int i=0; i < m_outputPropertiesMetaData.length; i++) {
			String currPropertyName = m_outputPropertiesMetaData[i].getPropertyName();
			if (currPropertyName.equals(propertyName)) {
				result = m_outputPropertiesMetaData[i];
				break;
			}
		}
		
		return result;
	}
	
	public void addMetaData(String outputAttribute, String attributeValue) {
		String[] attributeValues = StringUtils.stringToArray(attributeValue, ",");
		
		/* If this is the first metadata setting in the args - need to create the meta data instances for each 
		 * of the output properties. */
		if (m_outputPropertiesMetaData.length == 0) {
			// Example: outProperty="host,port" creates two entries named host and port; a later
			// outIsFile="false,true" marks only the second as a file, while outIsFile="true"
			// throws because one value does not match two entries.
			initOutputPropertiesMetaDataArray(attributeValues.length);
		}
		else if (m_outputPropertiesMetaData.length != attributeValues.length){
			throw new GenericDetectorRuntimeException(2, "Failed to add metadata of attribute " + 
					outputAttribute + " with value: " + attributeValue);
		}
		
		for (int i=0; i < attributeValues.length; i++) {
			if (outputAttribute.equals(OUT_PROPERTY)) {
				m_outputPropertiesMetaData[i].setPropertyName(attributeValues[i]);
			}
			else if (outputAttribute.equals(OUT_IS_FILE)) {
				// Boolean.valueOf gives true only for the text true, ignoring case; any other
				// value becomes false.
				m_outputPropertiesMetaData[i].setIsFile(Boolean.valueOf(attributeValues[i]).booleanValue());
			}
			else if (outputAttribute.equals(OUT_DEFAULT_VALUE)) {
				m_outputPropertiesMetaData[i].setDefaultValue(attributeValues[i]);
			}
			else if (outputAttribute.equals(OVERRIDE_PROPERTY)) {
				m_outputPropertiesMetaData[i].setOverrideExistingProperty(Boolean.valueOf(attributeValues[i]).booleanValue());
			}
			else {
				m_outputPropertiesMetaData[i].setPropertyName(attributeValues[i]);
			}
		}
	}
	
	/**
	 * Grows the array by one and appends, so any later string-based call must then match the new
	 * length.
	 */
	public void addMetaData(OutputPropertyMetaData outputPropertyMetaData) {
		OutputPropertyMetaData[] newMetaData = new OutputPropertyMetaData[m_outputPropertiesMetaData.length + 1];
		System.arraycopy(m_outputPropertiesMetaData, 0, newMetaData, 0, m_outputPropertiesMetaData.length);
		newMetaData[newMetaData.length - 1] = outputPropertyMetaData;
		m_outputPropertiesMetaData = newMetaData;
	}
	
	public boolean hasDefaultOutput() {
		boolean hasDefaultValue = false;
		
		int numOfOutputProperties = getNumOfOutputProperties();
		for (int i=0; i < numOfOutputProperties; i++) {
			if (m_outputPropertiesMetaData[i].getTemplateDefaultValue() != null) {
				hasDefaultValue = true;
				break;
			}
		}
		
		return hasDefaultValue;
	}
	
	public int getNumOfOutputProperties() {
		return m_outputPropertiesMetaData.length;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < m_outputPropertiesMetaData.length; i++) {
			sb.append(m_outputPropertiesMetaData[i].toString()).append("\n\n");
		}
		
		return sb.toString();
	}
	
	private void initOutputPropertiesMetaDataArray(int numOfProperties) {
		m_outputPropertiesMetaData = new OutputPropertyMetaData[numOfProperties];
		for (int i=0; i < numOfProperties; i++) {
			m_outputPropertiesMetaData[i] = new OutputPropertyMetaData();
		}
	}
}
