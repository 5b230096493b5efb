/*
 * Collects service-name patterns, an optional delimiter and an optional command filter, and
 * renders them as a text block whose first line starts with SERVICE_NAME_FILTER.
 */
package com.sydalia.autodiscovery.detectors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ServicesFilter {

	/**
	 * Because this is a HashSet, duplicate patterns collapse and the order in which toString lists
	 * them is unspecified.
	 */
	Set<String> m_servicesPatterns = new HashSet<String>();

	/*
	 * Delimiter used to separate values. NULL means default value
	 */
	private String m_delimiter = null;

	/**
	 * Stored as given; it stays null until setCommandFilter is called.
	 */
	private String m_commandFilterRegex = null;

	public static final String SERVICE_NAME_FILTER = "SERVICE_NAME_FILTER";
	
	public static final String COMMAND_FILTER = "COMMAND_FILTER";

	public void addServicePattern(String servicePattern) {
		m_servicesPatterns.add(servicePattern);
	}

	public void setDelimiter(String delimiter) {
		m_delimiter = delimiter;
	}

	public void setCommandFilter(String filter) {
		m_commandFilterRegex = filter;
	}

	public Set<String> getServicesPatterns() {
		return m_servicesPatterns;
	}

	public String toString() {

		StringBuffer buf = new StringBuffer();
		buf.append(SERVICE_NAME_FILTER);

		Iterator<String> iter = m_servicesPatterns.iterator();
		while (iter.hasNext()) {
			buf.append(" \"");
			buf.append(iter.next());
			buf.append("\"");
		}

		// The DELIMITER and COMMAND_FILTER lines appear only when those values were set. For
		// example, pattern "ssh.*" with command filter "java" gives SERVICE_NAME_FILTER
		// "ssh.*"\nCOMMAND_FILTER java.
		if (m_delimiter != null) {
			buf.append("\nDELIMITER ");
			buf.append(m_delimiter);
		}
		
		if (m_commandFilterRegex != null) {
			buf.append("\n" + COMMAND_FILTER + " ");
			buf.append(m_commandFilterRegex);
		}

		return buf.toString();

	}

	/**
	 * Falls back to "," when no delimiter was set, a default that toString does not write.
	 */
	public String getDelimiter() {
		if (m_delimiter == null) {
			return ","; // default separator
		} else {
			return m_delimiter;
		}
	}

	public String getCommandFilter() {
		return m_commandFilterRegex;
	}

	/**
	 * Only the patterns count here; the command filter and the delimiter are ignored.
	 */
	public boolean isEmpty() {
		return m_servicesPatterns.isEmpty();
	}
}
