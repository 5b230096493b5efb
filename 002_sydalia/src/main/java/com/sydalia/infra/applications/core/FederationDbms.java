package com.sydalia.infra.applications.core;

import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The kinds of DBMS the performance warehouses run on, which decide the application types and
 * database vendors that can be monitored. The warehouse type is read from this server's "pw"
 * connection pool.
 */
public class FederationDbms {

	private boolean m_oracleBased;
	private boolean m_sqlBased;

	public FederationDbms() throws PssInternalException {
		// Only this server's warehouse type is read.
		String type = DBType.getPWDBType();
		// The literal is compared, so a null type sets neither flag.
		m_oracleBased = "oracle".equalsIgnoreCase(type);
		m_sqlBased = "mssql".equalsIgnoreCase(type);
	}

	public boolean isOracleBasedExist() {
		return m_oracleBased;
	}

	public boolean isSqlBasedExist() {
		return m_sqlBased;
	}

	public boolean isAllTypesInstalled() {
		return m_oracleBased && m_sqlBased;
	}
}
