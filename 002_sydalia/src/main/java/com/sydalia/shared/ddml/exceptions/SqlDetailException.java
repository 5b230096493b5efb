package com.sydalia.shared.ddml.exceptions;

import java.sql.SQLException;

/**
 * A statement of a schema change that the database refused, with the database's error.
 */
public class SqlDetailException extends Exception {
	private SQLException m_sqlException;
	private String m_statement;

	public SqlDetailException(SQLException sqlException, String statement) {
		// The sqlException must not be null. Its message becomes this one's and it is the cause,
		// so logging this shows both.
		super(sqlException.getMessage(), sqlException);
		m_sqlException = sqlException;
		m_statement = statement;
	}

	public SQLException getSQLException() {
		return m_sqlException;
	}

	public String getStatement() {
		return m_statement;
	}
}
