package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 
 * This output data store is used for persisting the records to an embedded
 * Derby database instead of a connection pool.
 * Also writes the records to files on prepare and signs them on commit.
 */
public class DerbyFileOutputDbDataStore extends FileOutputDbDataStore {

	String JDBCDriver  = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * An embedded Derby database named i3db, resolved relative to the Derby system home.
	 */
	String connectionUrl = "jdbc:derby:i3db";
	
	public DerbyFileOutputDbDataStore() throws DataRepositoryException {
		super();
		try {
			Class.forName(JDBCDriver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * These connections come from DriverManager, not from the pool, so they are closed instead of
	 * returned to the pool.
	 */
	protected synchronized void freeCon() {
    try {
    	if (m_con != null)
    		m_con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    m_con = null;
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.dataloader.infra.datarepository.datastoreengine.DbDataStore#initCon()
	 */
	protected synchronized void initCon() throws ConnectionPoolException {
		try {
			// Opens a new connection on every call; null user and password work with an embedded
			// database that has no authentication.
			m_con = DriverManager.getConnection(connectionUrl, null, null);
		} catch (SQLException e) {

			throw new ConnectionPoolException(e.getMessage(),e);
		}
		
	}
	

}
