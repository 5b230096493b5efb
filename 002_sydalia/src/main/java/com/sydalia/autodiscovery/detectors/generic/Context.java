package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What the commands of a generic detector share while it runs: the global properties (the
 * request's input and what commands output globally), the instances found so far, and a cursor
 * over them for the commands that run once per instance. A property is looked up in the current
 * instance first, then among the global properties. An instance whose product has a primary key
 * is added once: a later one with the same server, product and key values is dropped.
 */
public class Context {

	private Map<String, String> m_globalProperties = new HashMap<String, String>();

	private List<Instance> m_instances = new ArrayList<Instance>();

	/** Index of the current instance; -1 before the first. */
	private int m_currInstanceIndex = -1;

	/** How many instances were already handed to the detector response. */
	private int m_numOfReportedInstances = 0;

	/**
	 * Maps a product name to the property names that form its key. Products missing from the map
	 * are never deduplicated.
	 */
	private Map<String, String[]> m_instancesPrimaryKeys = new HashMap<String, String[]>();

	/**
	 * Starts a run: the host name and the request's input ("name=value" lines) become global
	 * properties.
	 */
	public void updateDetectorParams(String hostName, String input) {
		// Everything from the previous run is reset except the primary keys, which stay as last
		// set.
		m_globalProperties.clear();
		m_instances.clear();
		m_currInstanceIndex = -1;
		m_numOfReportedInstances = 0;
		if (input != null) {
			Properties properties = StringUtils.getProperties(input);
			for (Iterator<?> iter = properties.keySet().iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				m_globalProperties.put(name, properties.getProperty(name));
			}
		}
		// hostName is put in after the input, so it overrides any input line named hostName. When
		// the host name is null, such a line stays.
		if (hostName != null) {
			m_globalProperties.put("hostName", hostName);
		}
	}

	public void setInstancesPrimaryKeys(Map<String, String[]> instancesPrimaryKeys) {
		// The map is stored as given, not copied, so later changes to it by the caller take effect
		// here.
		m_instancesPrimaryKeys = instancesPrimaryKeys;
	}

	public int getNumOfInstances() {
		return m_instances.size();
	}

	public void resetInstanceCursor() {
		m_currInstanceIndex = -1;
	}

	public void nextInstance() {
		// This has no upper bound. Past the last instance getCurrInstance gives null, and lookups
		// fall back to the global properties.
		m_currInstanceIndex++;
	}

	public int getCurrInstanceIndex() {
		return m_currInstanceIndex;
	}

	private Instance getCurrInstance() {
		if (m_currInstanceIndex >= 0 && m_currInstanceIndex < m_instances.size()) {
			return m_instances.get(m_currInstanceIndex);
		}
		return null;
	}

	public String getProperty(String propertyName) {
		Instance currInstance = getCurrInstance();
		if (currInstance != null && currInstance.hasProperty(propertyName)) {
			return currInstance.getProperty(propertyName);
		}
		return m_globalProperties.get(propertyName);
	}

	/**
	 * Takes in a command's output: its global properties, the properties of the current
	 * instance (global ones when there is no current instance), the properties of each instance
	 * by index, and new instances.
	 */
	public void update(CommandOutput commandOutput) {
		if (commandOutput.getGlobalProperties() != null) {
			m_globalProperties.putAll(commandOutput.getGlobalProperties());
		}
		Map<String, String> currInstanceProperties = commandOutput.getCurrInstanceProperties();
		if (currInstanceProperties != null) {
			Instance currInstance = getCurrInstance();
			if (currInstance == null) {
				m_globalProperties.putAll(currInstanceProperties);
			} else {
				setProperties(currInstance, currInstanceProperties);
			}
		}
		Map<String, String>[] instancesProperties = commandOutput.getInstancesProperties();
		if (instancesProperties != null) {
			// Entry i goes to instance i. Entries past the known instances are dropped; for
			// example, 5 entries with 3 instances lose the last 2.
			for (int i = 0; i < instancesProperties.length && i < m_instances.size(); i++) {
				setProperties(m_instances.get(i), instancesProperties[i]);
			}
		}
		Map<String, List<Instance>> serversInstances = commandOutput.getInstances();
		if (serversInstances != null) {
			for (List<Instance> serverInstances : serversInstances.values()) {
				for (Instance instance : serverInstances) {
					// New instances are checked against all instances so far, including ones added
					// earlier from this same output, so duplicates within one output are dropped
					// as well.
					if (!isKnownInstance(instance)) {
						m_instances.add(instance);
					}
				}
			}
		}
	}

	private static void setProperties(Instance instance, Map<String, String> properties) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			instance.setProperty(entry.getKey(), entry.getValue());
		}
	}

	private boolean isKnownInstance(Instance instance) {
		String productName = instance.getProperty(Instance.PRODUCT_NAME);
		// Instances with no product name, or whose product has no key or an empty key, are always
		// added.
		String[] primaryKey = (productName == null) ? null : m_instancesPrimaryKeys.get(productName);
		if (primaryKey == null || primaryKey.length == 0) {
			return false;
		}
		for (Instance known : m_instances) {
			// A match needs the same server, the same product and equal values for every key
			// property.
			if (known.getServerName().equals(instance.getServerName())
					&& productName.equals(known.getProperty(Instance.PRODUCT_NAME))
					&& haveSameValues(known, instance, primaryKey)) {
				return true;
			}
		}
		return false;
	}

	private static boolean haveSameValues(Instance instance1, Instance instance2, String[] propertyNames) {
		for (int i = 0; i < propertyNames.length; i++) {
			String value1 = instance1.getProperty(propertyNames[i]);
			String value2 = instance2.getProperty(propertyNames[i]);
			// Two missing values count as equal. A missing value never equals a present one.
			if (value1 == null ? value2 != null : !value1.equals(value2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops a command's local properties, which serve only its own children, from the current
	 * instance and from the global properties.
	 */
	public void removeLocalProperties(String[] localProperties) {
		// The current instance is read once, and every name is removed from both it and the
		// globals.
		Instance currInstance = getCurrInstance();
		for (int i = 0; i < localProperties.length; i++) {
			if (currInstance != null) {
				currInstance.removePropertyByName(localProperties[i]);
			}
			m_globalProperties.remove(localProperties[i]);
		}
	}

	/**
	 * Hands the instances found since the last call to the detector response.
	 */
	public void updateDetectorResponse(DetectorResponse response) {
		// The counter moves on as each instance is handed over, so repeated calls report each
		// instance once. updateDetectorParams sets it back to 0.
		for (; m_numOfReportedInstances < m_instances.size(); m_numOfReportedInstances++) {
			response.addInstance(m_instances.get(m_numOfReportedInstances));
		}
	}
}
