/*
 * Collects what one command produces in four scopes: current-instance properties, one property map
 * per instance, discovered instances grouped by server name, and global properties, plus warnings.
 * The OutputPropertiesMetaData names positional values, so each value array must have exactly as
 * many entries as the metadata declares. Every add drops null values, and drops empty strings
 * unless the metadata enables them or setIsDefaultOutput has been called. That flag is read at
 * each add, so it affects only later calls. Values of file properties are replaced by a compacted
 * path.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Instance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandOutput {

	/**
	 * Set by setIsDefaultOutput. Like the metadata's own switch, it lets empty strings through.
	 */
	private boolean m_isDefaultOutput = false;
	
	private OutputPropertiesMetaData m_outputPropertiesMetaData;
	private Map<String,String> m_currInstanceProperties = null; // single output of a command for currInstance 
	private HashMap<String,String>[] m_instancesProperties = null; // multi outputs of command for each instance (index is instanceIndex) 
	private LinkedHashMap<String,List<Instance>> m_serversInstances = null; // key = server name, value = instances
	private Map<String,String> m_globalProperties = null; // properties with global scope of anything being done in this context
	/**
	 * Filled by addWarning and getCanonicalFile. isEmpty and toString do not read it.
	 */
	private List<String> m_warnings = null;

	protected CommandOutput(OutputPropertiesMetaData outputMetaData) {
		m_outputPropertiesMetaData = outputMetaData;
	}
	
	/**
	 * A null or zero-length array is ignored. Repeated calls merge into the same map, and a later
	 * value replaces an earlier one with the same name. The map is created after the count check
	 * even if every value is then dropped, so it can be empty but non-null.
	 */
	public void addCurrInstanceProperties(String[] propertiesValues) {
		if ((propertiesValues != null) && (propertiesValues.length != 0)) {
			if (propertiesValues.length != m_outputPropertiesMetaData.getNumOfOutputProperties()) {
				throw new GenericDetectorRuntimeException(2,"Failed to add instance properties to command output since their number does not match the metadata definition");
			}
			
			if (m_currInstanceProperties == null) {
				m_currInstanceProperties = new HashMap<String,String>();
			}

			OutputPropertyMetaData[] outputMetaData = m_outputPropertiesMetaData.getMetaData();
			
			boolean enableEmptyOutputProperties = getEnableEmptyOutputProperties();
			for (int i=0;i < outputMetaData.length;i++) {
				String currPropertyName = outputMetaData[i].getPropertyName();
				boolean currIsFile = outputMetaData[i].isFile();
				String currPropertyValue = propertiesValues[i];
				if ((currPropertyValue != null) && ((enableEmptyOutputProperties) || (currPropertyValue.length() > 0))) {	
					if (currIsFile) {
						currPropertyValue = getCanonicalFile(currPropertyName,currPropertyValue);
					}
					m_currInstanceProperties.put(currPropertyName,currPropertyValue);	
				}
			}
		}
	}
	
	/**
	 * Needs metadata with exactly one output property, or the count check throws.
	 */
	public void addCurrInstanceProperty(String propertyValue) throws GenericDetectorRuntimeException {
		String[] propertyValues = new String[1];
		propertyValues[0] = propertyValue;
		addCurrInstanceProperties(propertyValues);
	}

	/**
	 * Uses the given name directly, with no metadata lookup and no file compaction.
	 */
	public void addCurrInstanceLocalProperty(String localPropertyName,String localPropertyValue) {

		boolean enableEmptyOutputProperties = getEnableEmptyOutputProperties();
		
		if ((localPropertyValue != null) && ((enableEmptyOutputProperties) || (localPropertyValue.length() > 0))) {
			if (m_currInstanceProperties == null) {
				m_currInstanceProperties = new HashMap<String,String>();
			}
			m_currInstanceProperties.put(localPropertyName,localPropertyValue);
		}	
	}
	
	/**
	 * Server names keep their first-seen order, and each server's list keeps insertion order.
	 */
	public void addInstance(Instance instance) {
		if (m_serversInstances == null) {
			m_serversInstances = new LinkedHashMap<String,List<Instance>>();
		}
		
		String instanceHostName = instance.getServerName();
		List<Instance> serverInstances = m_serversInstances.get(instanceHostName);
		if (serverInstances == null) {
			serverInstances = new ArrayList<Instance>();
			m_serversInstances.put(instanceHostName,serverInstances);
		}
		serverInstances.add(instance);
	}
	
	@SuppressWarnings("unchecked")
	public void addInstancesProperties(String[][] instancesProperties) {
		int numOfOutputProeprties = m_outputPropertiesMetaData.getNumOfOutputProperties();
		// The previous array is replaced before any row is checked. A row with the wrong count
		// therefore throws after earlier rows are stored, and later slots stay null.
		m_instancesProperties = new HashMap[instancesProperties.length];
		
		OutputPropertyMetaData[] outputMetaData = m_outputPropertiesMetaData.getMetaData();
		
		for (int instanceIndex=0;instanceIndex < instancesProperties.length;instanceIndex++) {
			String[] currInstanceProperties = instancesProperties[instanceIndex];
			HashMap<String,String> currInstancePropertiesMap = new HashMap<String,String>();
			if (currInstanceProperties.length != numOfOutputProeprties) {
				String currInstancePropertiesStr = StringUtils.getConcatenatedString(currInstanceProperties,",");
				throw new GenericDetectorRuntimeException(2,new StringBuffer().append("Failed to add instance properties to command output since their number do not match the metadata definition: ").append(currInstancePropertiesStr).toString());
			} 
			
			boolean enableEmptyOutputProperties = getEnableEmptyOutputProperties();
			
			for (int propertyIndex=0;propertyIndex<currInstanceProperties.length;propertyIndex++) {
				String currPropertyName = outputMetaData[propertyIndex].getPropertyName();
				boolean currIsFile = outputMetaData[propertyIndex].isFile();
				String currInstanceProperty = currInstanceProperties[propertyIndex];
				if (currIsFile) {
					currInstanceProperty = getCanonicalFile(currPropertyName,currInstanceProperty);
				}
				if ((currInstanceProperty != null) && ((enableEmptyOutputProperties) || (currInstanceProperty.length() > 0))) {
					currInstancePropertiesMap.put(currPropertyName,currInstanceProperty);
				}
			}
			
			m_instancesProperties[instanceIndex] =  currInstancePropertiesMap;
		}
	}
	
	public void addGlobalProperty(String propertyName,String propertyValue) {
		// The map is created even when the value is then dropped, so after any call
		// getGlobalProperties returns an empty map rather than null.
		if (m_globalProperties == null) {
			m_globalProperties = new HashMap<String,String>();
		}
		
		boolean enableEmptyOutputProperties = getEnableEmptyOutputProperties();
		
		if ((propertyValue != null) && ((enableEmptyOutputProperties) || (propertyValue.length() > 0))) {
			m_globalProperties.put(propertyName,propertyValue);
		}
	}
	
	/**
	 * Returns the field itself, or null if addGlobalProperty was never called, so callers see
	 * later additions.
	 */
	public Map<String,String> getGlobalProperties() {
		return m_globalProperties;
	}
	
	public Map<String,String> getCurrInstanceProperties() {
		return m_currInstanceProperties;
	}
	
	public Map<String,String>[] getInstancesProperties() {
		return m_instancesProperties;
	}
	
	public Map<String,List<Instance>> getInstances() {
		return m_serversInstances;
	}
	
	public void addWarning(String warning) {
		if (m_warnings == null) {
			m_warnings = new ArrayList<String>();
		}
		m_warnings.add(warning);
	}
	
	/**
	 * If FileUtils.getCompactPath throws IOException, the raw value is kept and a warning names
	 * the property, so a bad path never fails the add.
	 */
	private String getCanonicalFile(String propertyName,String fileName) {
		String compactFile = null;
		try {
			compactFile = FileUtils.getCompactPath(fileName);
		} catch (IOException e) {
			/* warning only */
			addWarning(new StringBuffer().append("Output property ").append(propertyName).append(" does not contain a valid file name: ").append(fileName).toString());	
			compactFile = fileName;
		}
		return compactFile;
	}
	

	public OutputPropertiesMetaData getOutputPropertiesMetaData() {
		return m_outputPropertiesMetaData;
	}
	
	/**
	 * Warnings do not count. An instances array with at least one slot counts as content even if
	 * its maps are empty.
	 */
	public boolean isEmpty() {
		boolean isEmpty = ((m_currInstanceProperties == null) || (m_currInstanceProperties.size() == 0)) &&
			((m_instancesProperties == null) || (m_instancesProperties.length == 0)) &&
			((m_serversInstances == null) || (m_serversInstances.size() == 0)) &&
			((m_globalProperties == null) || (m_globalProperties.size() == 0));
		return isEmpty;
	}
	
	/**
	 * Lists only the non-empty sections, one per line; warnings are not shown.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if ((m_currInstanceProperties != null) && !(m_currInstanceProperties.isEmpty())) {
			sb.append("Current Instance Properties: ").append(m_currInstanceProperties).append("\n");
		}
		if ((m_instancesProperties != null) && (m_instancesProperties.length > 0)) {
			String instancesProperties = StringUtils.getConcatenatedString(m_instancesProperties,",");
			sb.append("Instances Properties: ").append(instancesProperties).append("\n");
		}
		if ((m_serversInstances != null) && !(m_serversInstances.isEmpty())) {
			sb.append("Servers Instances: ").append(m_serversInstances).append("\n");
		}
		if ((m_globalProperties != null) && !(m_globalProperties.isEmpty())) {
			sb.append("Global Properties: ").append(m_globalProperties).append("\n");
		}
		return sb.toString();
	}

	public void setIsDefaultOutput() {
		m_isDefaultOutput = true;
	}

	/**
	 * True when either the metadata allows empty values or this is the default output.
	 */
	private boolean getEnableEmptyOutputProperties() {
		boolean enableEmptyOutputProperties = m_outputPropertiesMetaData.getEnableEmptyOutputProperties() || m_isDefaultOutput;
		return enableEmptyOutputProperties;
	}
}
