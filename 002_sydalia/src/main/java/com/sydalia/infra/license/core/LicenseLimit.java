package com.sydalia.infra.license.core;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * One license limit: for a technology (or for the servers' CPUs), how many servers (or CPUs) the
 * applied licenses cover and how many require a license.
 */
public class LicenseLimit {
	/** The technology of the limit on the CPUs of the servers that require a license. */
	public static final Code CPUS = new Code("CPUs");

	private Code m_technology;
	private int m_limit;
	private int m_current;

	public LicenseLimit(Code technology, int limit, int current) {
		m_technology = technology;
		m_limit = limit;
		m_current = current;
	}

	public String getTechnology() {
		return m_technology.getCode();
	}

	public String getTechnologyDescription(UiLanguage language) throws PssInternalException {
		// This compares by reference: only the CPUS constant itself skips the resource text
		// lookup, not another Code of "CPUs".
		if (m_technology == CPUS) {
			return CPUS.getCode();
		}
		return m_technology.getResourceText(language);
	}

	public int getLimit() {
		return m_limit;
	}

	public int getCurrent() {
		return m_current;
	}

	public boolean isExceeded() {
		// The limit is exceeded only when more servers require a license than are covered. Equal
		// counts are within the limit.
		return m_current > m_limit;
	}
}
