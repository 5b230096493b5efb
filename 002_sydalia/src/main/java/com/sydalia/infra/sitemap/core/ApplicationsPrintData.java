/*
 * Holds print options for applications: stop at application level, or skip tiers whose technology
 * appears in a pipe-delimited exclude string.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;

public class ApplicationsPrintData {

	private boolean m_environmentLevelOnly;
	private String m_excludeTiers;

	public ApplicationsPrintData(boolean environmentLevelOnly, String excludeTiers) {
		m_environmentLevelOnly = environmentLevelOnly;
		m_excludeTiers = excludeTiers;
	}

	public boolean isEnvironmentLevelOnly() {
		return m_environmentLevelOnly;
	}


	/**
	 * A code matches only when wrapped in pipes, so the string must read like "|A|B|".
	 */
	public boolean isExcluded(TechnologyCode technologyCode) {
		String technMatch = "|" + technologyCode + "|";
		if (m_excludeTiers.contains(technMatch)) {
			return true;
		}
		return false;
	}


}
