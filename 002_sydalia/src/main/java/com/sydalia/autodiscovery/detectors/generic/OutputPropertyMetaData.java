/*
 * Holds the settings of one output property: its name, whether its value is a file, whether it
 * overrides an existing property, and a default value template. Setting the default also extracts
 * the ${...} input property names that the template references, so these two fields are always set
 * together.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.StringUtils;

public class OutputPropertyMetaData {

	private String m_propertyName;
	private boolean m_isFile = false;
	private boolean m_overrideExistingProperty = false;
	/**
	 * Null means no default; OutputPropertiesMetaData.hasDefaultOutput tests exactly this.
	 */
	private String m_templateDefaultValue = null;
	private String[] m_inputPropertiesForDefaultValue = new String[]{};
	
	public OutputPropertyMetaData() {
		super();
	}
	
	public OutputPropertyMetaData(String outputPropertyName, boolean isFile) {
		m_propertyName = outputPropertyName;
		m_isFile = isFile;
	}

	public String getPropertyName() {
		return m_propertyName;
	}

	public boolean isFile() {
		return m_isFile;
	}
	
	public boolean getOverrideExistingProperty() {
		return m_overrideExistingProperty;
	}
	
	public String getTemplateDefaultValue() {
		return m_templateDefaultValue;
	}
	
	public String[] getInputPropertiesForDefaultValue() {
		return m_inputPropertiesForDefaultValue;
	}

	public void setPropertyName(String propertyName) {
		m_propertyName = propertyName;
	}

	public void setIsFile(boolean isFile) {
		m_isFile = isFile;
	}
	
	public void setDefaultValue(String defaultValue) {
		m_templateDefaultValue = defaultValue;
		// Re-derives the referenced input properties on every call; for example "${a}-${b}" yields
		// a and b, and null yields an empty array.
		m_inputPropertiesForDefaultValue = ParamsMetaData.getInputProperties(defaultValue);
	}
	
	public void setOverrideExistingProperty(boolean overrideExistingProperty) {
		m_overrideExistingProperty = overrideExistingProperty;
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("name: ").append(m_propertyName).append("\n");
		stringBuffer.append("isFile: ").append(m_isFile).append("\n");
		stringBuffer.append("overrideExisting: ").append(m_overrideExistingProperty).append("\n");
		stringBuffer.append("defaultValue: ").append(m_templateDefaultValue).append("\n");
		String inputPropertiesForDefaultValueStr = StringUtils.getConcatenatedString(m_inputPropertiesForDefaultValue, ",");
		stringBuffer.append("input properties for defaultValue: ").append(inputPropertiesForDefaultValueStr);
		return stringBuffer.toString();
	}

}
