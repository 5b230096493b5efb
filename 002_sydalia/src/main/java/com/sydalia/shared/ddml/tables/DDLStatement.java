package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;

/**
 * A statement that a table definition adds to its DDL for one DBMS, installation type and range
 * of DBMS versions.
 */
public class DDLStatement {
	private String m_statement;
	private String m_dbms;
	private String m_minVersion;
	private String m_maxVersion;
	private String m_installationType;

	/**
	 * Versions are kept as text, and a null bound leaves that side open.
	 */
	public DDLStatement(String statement, String dbms, String minVersion, String maxVersion, String installationType) {
		m_statement = statement;
		m_dbms = dbms;
		m_minVersion = minVersion;
		m_maxVersion = maxVersion;
		m_installationType = installationType;
	}

	public String getStatement() {
		return m_statement;
	}

	public String getDBMS() {
		return m_dbms;
	}

	/**
	 * @return the lowest version the statement is for, or null when it has no lower bound
	 */
	public MultiLevelVersion getMinVersion() throws InvalidVersionException {
		// Parsed again on every call, so a malformed bound fails only when read, not at
		// construction.
		return m_minVersion == null ? null : new MultiLevelVersion(m_minVersion);
	}

	/**
	 * @return the highest version the statement is for, or null when it has no upper bound
	 */
	public MultiLevelVersion getMaxVersion() throws InvalidVersionException {
		return m_maxVersion == null ? null : new MultiLevelVersion(m_maxVersion);
	}

	public String getInstallationType() {
		return m_installationType;
	}
}
