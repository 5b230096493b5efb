package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.StringUtils;

/**
 * In general every argument may reference an input property. This class holds information about the argument input 
 * properties and its attributes (such as 'isCollection').
 */
public class ParamMetaData {

	/**
	 * Names found between ${ and } in the parameter's template value; the array may be empty.
	 */
	private String[] m_inputProperties;
	/**
	 * Marks that the referenced input properties are to be treated as a collection rather than a
	 * single value.
	 */
	private boolean m_isCollection = false;
	
	public ParamMetaData(String[] inputProperties) {
		this(inputProperties, false);
	}

	public ParamMetaData(String[] inputProperties, boolean isCollection) {
		m_inputProperties = inputProperties;
		m_isCollection = isCollection;
	}
	
	public void setIsCollection(boolean isCollection) {
		m_isCollection = isCollection;
	}

	public String[] getInputProperties() {
		return m_inputProperties;
	}

	public boolean isCollection() {
		return m_isCollection;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String inputProperties = StringUtils.getConcatenatedString(m_inputProperties, ",");
		sb.append("input properties: ").append(inputProperties);
		sb.append(", is collection: ").append(m_isCollection).append("\n");
		return sb.toString();
	}
}
