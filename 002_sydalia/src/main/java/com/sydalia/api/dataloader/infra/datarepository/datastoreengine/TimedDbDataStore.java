/*
 * Keeps a database-backed data store in step by modification time, with configured column names
 * for the deleted, updated and created flags. init reads those names, initialises the parent
 * store, then builds a query for the newest update time. getMaxUpdateTime runs that query through
 * the shared connection and result fields and always returns them to the pool. Load queries leave
 * out rows marked deleted.
 */
package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.datarepository.SafeClose;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class TimedDbDataStore extends DbDataStore implements TimedDataStoreEngine {

	protected String getMaxUpdateTimeSql = null;
	protected String fnDeleted = null;
	protected String fnUpdated = null;
	protected String fnCreated = null;
	
	public TimedDbDataStore() throws DataRepositoryException {
		super();
	}
	
	/**
	 * The field names are read before the query is built, because buildGetMaxUpdateTimeSql reads
	 * fnUpdated.
	 */
	public void init(Conf configuration) throws Exception {
		this.fnDeleted = configuration.getString("deleted-field-name");
		this.fnUpdated = configuration.getString("update-field-name");
		this.fnCreated = configuration.getString("create-field-name");
		super.init(configuration);
		buildGetMaxUpdateTimeSql();
	}
	
	/**
	 * The given millisecond time is returned when no row is newer or the query fails. For example,
	 * given 1000 with a newest row at 5000, it returns 5000; with no newer row, SQL max yields
	 * NULL and 1000 comes back.
	 */
	public long getMaxUpdateTime(long maxUpateTime) {
		PreparedStatement pstmt = null;
		long curMaxUpdateTime = maxUpateTime;
		try {
			Timestamp 	curMaxUpdateTimeTS = new Timestamp(curMaxUpdateTime);
			m_con = m_cm.getConnection(POOL_NAME);
			pstmt = m_con.prepareStatement(this.getMaxUpdateTimeSql);
			pstmt.setTimestamp(1, curMaxUpdateTimeTS);
			m_rs = pstmt.executeQuery();
			if (m_rs.next()) {
				curMaxUpdateTimeTS = m_rs.getTimestamp(1);
				if (curMaxUpdateTimeTS != null){
				// getTime already holds the whole milliseconds, including the fraction of a second.
				curMaxUpdateTime = curMaxUpdateTimeTS.getTime();
				}
			} 
		}
					catch (Exception ex) {
							// The finally block still runs after this return, so the connection is
							// freed on failure too.
							return curMaxUpdateTime;
					}
		finally {
			SafeClose.closeRS(m_rs);
			SafeClose.closeStatement(pstmt);
			m_cm.freeConnection(POOL_NAME, m_con);
			m_rs = null;
			pstmt = null;
			m_con = null;
		}
		return curMaxUpdateTime;
	}
	

	
	/**
	 * The one placeholder takes the previous time, so only strictly later updates count.
	 */
	protected void buildGetMaxUpdateTimeSql() {
		this.getMaxUpdateTimeSql = new StringBuffer().
								append("select max(").
								append(this.fnUpdated).
								append(") from ").
								append(TABLE_NAME).
								append(" where ").
								append(this.fnUpdated).
								append(">?").toString();
	}
	
		
	
	
	/**
	 * 
	 * For timed data store, deleted records are ignored for load cycle. 
	 */
	protected void buildLoadSQL() {
		  // A row whose deleted field is NULL also fails the <> test in SQL, so such rows are
		  // excluded too.
		  m_loadSQL = new StringBuffer().
		  				append("select ").
		  				append(buildFieldsName(m_loadedRecord)).
		  				append(" from ").
		  				append(TABLE_NAME).append(" where ").
		  				append(this.fnDeleted).
		  				append( "<>'").
						append("T").
						append("'").toString();
		  				
	}
	
	/**
	 * Override method to add additional where clause.
	 */
	protected String buildLoadSQLWithWhere(String[] byFields) {
		StringBuffer sql = new StringBuffer();
		sql.append(super.buildLoadSQLWithWhere(byFields));
		sql.append(" AND ");
		sql.append(this.fnDeleted).
		append( "<>'").
		append("T").
		append("'");
			return sql.toString();
	}
		
}
