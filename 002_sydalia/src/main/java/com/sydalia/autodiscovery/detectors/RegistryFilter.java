/*
 * Collects registry key patterns, a flag for fetching values and an optional delimiter, and
 * renders them as a text block.
 */
package com.sydalia.autodiscovery.detectors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RegistryFilter {
	/**
	 * Because this is a HashSet, duplicate patterns collapse and the order in which toString lists
	 * them is unspecified.
	 */
	Set<String> m_registryKeyPatterns = new HashSet<String>();
	private boolean m_getRegistryValues = false;
	/*
	 * Delimiter used to separate values. NULL means default value
	 */
	private String m_delimiter = null;

	public RegistryFilter (boolean getRegistryValues) {
		m_getRegistryValues = getRegistryValues;
	}
	
	public void addRegistryKeyPattern (String registryKeyPattern) {
		m_registryKeyPatterns.add (registryKeyPattern);
	}

	public void setDelimiter (String delimiter) {
		m_delimiter = delimiter;
	}
	
	public boolean shouldGetRegistryValues () {
		return m_getRegistryValues;
	}
	
	public Set<String> getRegistryKeyPatterns() {
		return m_registryKeyPatterns;
	}

	public String toString() {

		StringBuffer buf = new StringBuffer();	 
		buf.append("REG_KEY_FILTER");

		Iterator<String> iter = m_registryKeyPatterns.iterator();
		while (iter.hasNext()) {
			buf.append(" \"");
			buf.append(iter.next());
			buf.append("\"");
		}
		
		// The flag is written as 0 or 1.
		if (shouldGetRegistryValues() == false) {
			buf.append("\nGET_REG_VALUES 0");		
		} else
			buf.append("\nGET_REG_VALUES 1");

		// The DELIMITER line appears only when a delimiter was set explicitly; the default ","
		// from getDelimiter is never written. For example, one pattern with values off gives
		// REG_KEY_FILTER "pattern"\nGET_REG_VALUES 0.
		if (m_delimiter != null) {
			buf.append("\nDELIMITER ");
			buf.append(m_delimiter);
		}

		return buf.toString();
		
	}

	public String getDelimiter () {
		if (m_delimiter == null) {
			return ","; // default separator
		} else {
			return m_delimiter;
		}
	}

	/**
	 * Only the patterns count here; the flag and the delimiter are ignored.
	 */
	public boolean isEmpty() {
		return m_registryKeyPatterns.isEmpty();
	}
}
