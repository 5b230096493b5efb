/*
 * Records, per parameter name, the raw template value and the input properties that value
 * references through ${name} placeholders. getInputProperties is the shared static parser, also
 * used for output default values. addMetaData stores the template and pairs it with a
 * ParamMetaData holding the parsed names and a collection flag, which setParamIsCollection may
 * change later. Callers read templates either by single name or through a copied map.
 */
package com.sydalia.autodiscovery.detectors.generic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParamsMetaData {

	private Map<String, ParamMetaData> m_paramsMetaData = new HashMap<String, ParamMetaData>();
	
	private Map<String, String> m_templateParams = new HashMap<String, String>();
	
	/** 
	 * The prefix of an existing parameter value that may be replaced with input properties.
	 */
	public static final String INPUT_PROPERTY_PREFIX = "${";
	/** 
	 * The suffix of an existing parameter value that may be replaced with input properties.
	 */
	public static final String INPUT_PROPERTY_SUFFIX = "}";
	
	/**
	 * Scans left to right, cutting the string after each closing brace: for "a${x}b${y}" it finds
	 * x, continues on "b${y}" and returns [x, y]. Placeholders do not nest, so "${a${b}}" yields
	 * the single name a${b.
	 */
	public static String[] getInputProperties(String paramTemplateValue) throws GenericDetectorRuntimeException {
		
		if (paramTemplateValue == null) {
			return new String[]{};
		}
		
		List<String> paramInputPropertiesArr = new ArrayList<String>();
		int index = paramTemplateValue.indexOf(INPUT_PROPERTY_PREFIX);
		int endIndex = -1;
		String[] arr = new String[]{};
		
		while(index >= 0) {
			endIndex = paramTemplateValue.indexOf(INPUT_PROPERTY_SUFFIX, index);
			if (endIndex == -1) {
				// An opening ${ without a later } is treated as a template error rather than
				// literal text.
				throw new GenericDetectorRuntimeException(2, 
						"Ending input parameters property " + INPUT_PROPERTY_SUFFIX + " wasn't found in value:" + paramTemplateValue);
			}
			String paramInputProperties = paramTemplateValue.substring(index + INPUT_PROPERTY_PREFIX.length(), endIndex);
			paramInputPropertiesArr.add(paramInputProperties);
			paramTemplateValue = paramTemplateValue.substring(endIndex + INPUT_PROPERTY_SUFFIX.length());
			index = paramTemplateValue.indexOf(INPUT_PROPERTY_PREFIX);
		}
		
		/* Only build the result array if input properties were found */
		if (paramInputPropertiesArr.size() > 0) {
			arr = new String[paramInputPropertiesArr.size()];
			arr = paramInputPropertiesArr.toArray(arr);
		}
			
		return arr;
	}
	
	public Iterator<Map.Entry<String, ParamMetaData>> getMetaDataIterator() {
		return m_paramsMetaData.entrySet().iterator();
	}
	
	public void addMetaData(String paramName, String paramTemplateValue, boolean isCollection) {
		// A repeated paramName replaces its earlier template and, below, its metadata.
		m_templateParams.put(paramName, paramTemplateValue);
		
		/* Parse the paramTemplateValue for input properties and add param metadata for it. */
		String[] inputProperties = getInputProperties(paramTemplateValue);
		if (inputProperties != null) {
			ParamMetaData paramMetaData = new ParamMetaData(inputProperties, isCollection);
			m_paramsMetaData.put(paramName, paramMetaData);
		}
	}
	
	public void setParamIsCollection(String paramName, boolean isCollection) {
		ParamMetaData paramMetaData = m_paramsMetaData.get(paramName);
		if (paramMetaData != null) {
			paramMetaData.setIsCollection(isCollection);
		}
	}
	
	public Map<String, String> getTemplateParams() {
		// Returns a fresh map, so changes made by the caller do not reach the stored templates.
		Map<String, String> templateParams = new HashMap<String, String>();
		templateParams.putAll(m_templateParams);
		return templateParams;
	}
	
	public String getTemplateParam(String paramName) {
		return m_templateParams.get(paramName);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Template params:\n").append(m_templateParams);
		return sb.toString();
	}
}
