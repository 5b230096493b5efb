package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.datarepository.SafeClose;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Insert stores the given record into a internal (in-memory) collection.
 * Sync writes the collection to the database in a single transaction.
 * Batch interval signifies number of records to be written before commiting. 
 * Only Insertion support.
 */
public class BatchDbDataStore extends TimedDbDataStore implements TwoPhaseCommitTopicInterface {

	/**
	 * insert always reports this status, because the record is only queued in memory and nothing
	 * has been written yet.
	 */
	final protected static int OK_RETURN_STATUS = 1;
	protected List<Record> unstoredRecords = new LinkedList<Record>();
	protected long batchSize;
	
	public BatchDbDataStore() throws DataRepositoryException {
		super();
	}
		
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		// With no batch-size configured, the modulo test in sync never reaches zero in practice,
		// so the whole queue is committed once, at the end.
		this.batchSize = configuration.getLong("batch-size", Long.MAX_VALUE);
	}

	/*
	 * @see com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface#doPrepare()
	 */
	public void doPrepare() throws TopicException {
		
		try {
			// The records reach the database during prepare. Commit and rollback add nothing here,
			// so a later rollback cannot undo rows that sync already committed.
			sync();
		} catch(DataRepositoryException e) {
			throw new TopicException(e);
		}
		
	}

	/*
	 * @see com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface#doRollback()
	 */
	public void doRollback() throws TopicException {
		
	}

	/*
	 * @see com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface#doCommit()
	 */
	public void doCommit() throws TopicException {

	}
	
	/**
	 * Write the already stored records to the database in a single transaction.
	 * Does a commit per <code>batchsize records</code>.
	 */
	public synchronized void sync() throws DataRepositoryException {
		
		// An empty queue skips the connection entirely, so no connection is borrowed just to
		// commit nothing.
		if (unstoredRecords.size() > 0) {
			PreparedStatement stmt = null;
			int index = 1;
			int committed = 0;
			boolean autoCommitOrigVal = true;
			
			try {
				initCon();
				// Saves the pooled connection's auto-commit mode so the finally block can restore
				// it before the connection goes back to the pool.
				autoCommitOrigVal = m_con.getAutoCommit();
				m_con.setAutoCommit(false);
				stmt = m_con.prepareStatement(m_insertSQL);
				
				// Each record is bound from parameter 1 against the same prepared statement, so
				// every record must carry all the fields of the stored template.
				for (Iterator<Record> iter = unstoredRecords.iterator(); iter.hasNext(); ) {
					int pos = 1;
					ReadOnlyRecord rec = iter.next();
					pos = populateValues(m_insertSQL, stmt, pos, rec);
					stmt.executeUpdate();
					// Example: with batchSize 100 and 250 records, commits happen after records
					// 100 and 200, and the final commit covers the remaining 50.
					if (index % batchSize == 0) {
						m_con.commit();
						committed = index;
					}
					index++;
				}
				
				m_con.commit();
				// The queue is cleared only after the final commit. On failure it keeps only the
				// records not yet committed in earlier batches.
				unstoredRecords.clear();
				
			} catch (ConnectionPoolException e) {
				Logger.severe("9010006", m_insertSQL); //$NON-NLS-1$
				throw new DataRepositoryException(e);
			} catch (SQLException e) {
				Logger.severe("9010006", m_insertSQL); //$NON-NLS-1$
				rollbackQuietly();
				throw new DataRepositoryException(e);
			} catch (Exception e) {
				Logger.severe("9010006", m_insertSQL); //$NON-NLS-1$
				rollbackQuietly();
				throw new DataRepositoryException(e);
			} finally {
				if (committed > 0 && !unstoredRecords.isEmpty())
					unstoredRecords.subList(0, committed).clear();
				SafeClose.closeStatement(stmt);
				if (m_con != null) {
					try {
						// Restores the saved mode before freeCon, so the next borrower does not
						// inherit manual-commit mode. A failure here is ignored so that the
						// connection is still freed.
						m_con.setAutoCommit(autoCommitOrigVal);
					} catch (SQLException sqle) {}
				}
				freeCon();
				stmt = null;
			}
		}
	}

	private void rollbackQuietly() {
		try {
			if (m_con != null)
				m_con.rollback();
		} catch (SQLException sqle) {}
	}

	public synchronized int insert(Record rec) throws DataRepositoryException {
		// Stores a clone, so changes the caller makes to rec after insert do not alter the queued
		// row.
		unstoredRecords.add((Record) rec.clone());
		return OK_RETURN_STATUS;
	}

	public synchronized Record find(ReadOnlyRecord record, String [] byFields) throws DataRepositoryException {
		return super.find(record, byFields);
	}
	
	public int update(Record rec) throws DataRepositoryException {
		throw new DataRepositoryException("Unimplemented method.");
	}

	public int delete(Record rec) throws DataRepositoryException {
		throw new DataRepositoryException("Unimplemented method.");
	}	
}
