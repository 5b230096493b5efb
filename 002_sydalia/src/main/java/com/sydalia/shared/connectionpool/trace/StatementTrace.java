/*
 * Wraps a Statement, delegating to the parent wrapper, and tracks close locally so isClosed
 * reports its own flag rather than asking the wrapped statement.
 */
package com.sydalia.shared.connectionpool.trace;

import com.sydalia.shared.connectionpool.StatementDefaultImplementation;

import java.sql.SQLException;
import java.sql.Statement;

public class StatementTrace extends StatementDefaultImplementation {

	private boolean m_isClosed = false;
	
	public StatementTrace(Statement stmt) {
		super(stmt);
	}
	
	public void close() throws SQLException {
		// If this throws SQLException, the flag stays false, so isClosed keeps reporting open.
		super.close();
		setIsClosed(true);
	}

	private void setIsClosed(boolean isClosed) {
		m_isClosed = isClosed;
	}
	
	public boolean isClosed() {
		return m_isClosed;
	}

}
