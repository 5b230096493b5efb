package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SequenceMgr implements Configurable {
	int NUMBER_OF_RETRIES = 20;
	String POOL_NAME = "pw";
	private String updateCommand = null;
	private String selectCommand = null;
	private String insertCommand = null;
	ConnectionManager cm = null;

	private Map<String, SequenceSettings> sequencesSettings =
		new HashMap<String, SequenceSettings>();

	int m_defaultAllocationRange = 1;
	int m_defaultInitialValue = 1;
	int m_defaultIncrementBy = 1;

	/**
	 * Constructor. does not assume anything so use this constructor if you are
	 * not sure
	 */
	public SequenceMgr() throws DataRepositoryException {
		try {
			cm = ConnectionManager.getInstance();
		} catch (ConnectionPoolException ex) {
			cm = null;
			throw new DataRepositoryException(ex);
		}
	}

	/**
	 * Constructor. assuming the existing of the pool and table
	 */
	public SequenceMgr(
		String poolName,
		String seqTable,
		String nextFreeSeqCol,
		String resourceNameCol)
		throws DataRepositoryException {

		this();
		setPool(poolName);
		initSQLCommands(nextFreeSeqCol, seqTable, resourceNameCol);
	}

	/**
	 * Initializes the sequence mgr from the configuration
	 */
	public void init(Conf configuration) throws Exception {
		String poolName = configuration.getString("pool");
		setPool(poolName);
		String seqTable = configuration.getString("seq-table");
		String nextFreeSeqCol = configuration.getString("next-free-seq-col");
		String resourceNameCol = configuration.getString("resource-name-col");
		initSQLCommands(nextFreeSeqCol, seqTable, resourceNameCol);

		int allocationRange =
			(int) configuration.getLong("allocation-range", 1);
		int incrementBy = (int) configuration.getLong("increment", 1);
		int initialValue = (int) configuration.getLong("initial-value", 1);
		setDefaultSettings(allocationRange, incrementBy, initialValue);
	}

	/**
	 * Get the next availble sequence for the specified resource The resource
	 * name will be constructed by concatanting the tableName and the column
	 */
	public final int getSequence(String table, String column) 
		throws DataRepositoryException {
		// Resource name is "table:column", so this shares its counter and settings with the
		// table/column overloads of the setters.
		return getSequence(getResourceName(table, column));
	}

	/**
	 * Get the next availble sequence for the specified resource name.
	 */
	public final int getSequence(String resourceName)
		throws DataRepositoryException {
		// oneShot returns 0 both on a database error and after a lost update race, so any value <=
		// 0 means "try again".
		int freeSeq = 0;
		int tries = 0;
		do {
			freeSeq = oneShot(resourceName);
			tries++;
		} while (freeSeq <= 0 && tries < NUMBER_OF_RETRIES);

		// A value of 0 or less here means all NUMBER_OF_RETRIES attempts failed.
		if (freeSeq <= 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("SequenceManager: failed to allocate sequence for ");
			sb.append(resourceName);
			sb.append(" after ");
			sb.append(NUMBER_OF_RETRIES);
			sb.append(" retries. Either the database is down, the sequence ");
			sb.append("is out of bound or the connection pool is not ");
			sb.append("defined correctly.");
			throw new DataRepositoryException(sb.toString());
		}
		return freeSeq;
	}

	/**
	 * Sets the connection pool for this SequenceMgr
	 * throws an exception if the pool is not defined
	 */
	public void setPool(String poolName) throws DataRepositoryException {
		// The name is stored before the check, so a failed check still leaves POOL_NAME pointing
		// at the undefined pool.
		POOL_NAME = poolName;
		if (!cm.isPoolDefined(POOL_NAME))
			throw new DataRepositoryException(
				"SequenceMgr: pool "+POOL_NAME+" does not exist");
	}

	/**
	 * Set the default values for the allocation range, increment by and 
	 * initial value. This default will be used for all future resource settings
	 * unless the resources do not overwrite the set value
	 */
	public void setDefaultSettings(
		int allocationRange,
		int incrementBy,
		int initialValue) {
		// Only SequenceSettings created after this call pick up these defaults; settings already
		// in the map keep the values they copied.
		m_defaultAllocationRange = allocationRange;
		m_defaultIncrementBy = incrementBy;
		m_defaultInitialValue = initialValue;
	}

	/**
	 * Set the allocation range value for this resource. The allocation range
	 * is the number of sequences that is allocated at once from the database.
	 * The default is 1, so if you don't specify anything SequenceMgr will
	 * go to the database every time it needs a sequence.
	 * 
	 * If you set this to 10, it will allocate in one database operation
	 * 10 sequences and will go back to the database only after all the
	 * allocated sequences (the ten) are used.
	 * 
	 * The allocation range is set per resource. When two sequence managers
	 * should go side by side, with a low allocation range > 1 (say 10)
	 * assuming the two work on different resources
	 */
	public void setAllocationRange(
		String table,
		String column,
		int allocationRange) {
		SequenceSettings sequenceSettings =
			getSequenceSettings(table, column);
		sequenceSettings.setAllocationRange(allocationRange);
	}

	/**
	 * Set the increment by value for this resource. The increment by value
	 * is the number with which the sequence generator increments the value
	 * each time. For example, when the increment by is 2, the sequence
	 * generator returns 1,3,5 if the initial seed is set to 1
	 * 
	 * The increment by value is set per resource.
	 */
	public void setIncrementBy(
		String table,
		String column,
		int incrementBy) {
		SequenceSettings sequenceSettings =
			getSequenceSettings(table, column);
		sequenceSettings.setIncrementBy(incrementBy);
	}

	/**
	 * Set the initial value for future sequences when the sequence has no
	 * data in the database. The default value is always 1, because after
	 * all, this is what it is used for.
	 * The initial value setting is per resource
	 */
	public void setInitialValue(
		String table,
		String column,
		int initialValue) {
		SequenceSettings sequenceSettings =
			getSequenceSettings(table, column);
		sequenceSettings.setInitialValue(initialValue);
	}

	/**
	 * Thils method is used by internal logic to return the next available
	 * sequence. It assume no locking between threads.
	 * It will retrieve from database a sequence if it there are no free 
	 * sequences available for the specified resouce (resource name)
	 */
	private final int oneShot(String resourceName) {
		/**
		 * Follow this logic:
		 * 1. Try to update 
		 * 		If one row is updated then get out with this sequence
		 *    otherwise:
		 * 2. Read the DB, get the seq
		 * 3. If seq is not there ??? (Maybe someone deleted it) ==> insert
		 * 		if ok ==> get out with this seq
		 * 		otherwise:
		 * 4. Retry again from step 1
		 */

		int freeSeq = 0;
		// Settings are created on first use, copying the current defaults.
		SequenceSettings currSequence = getSequenceSettings(resourceName);

		// Values left from the cached range are handed out without touching the database.
		if (currSequence.isNextValueAvailable())
			return currSequence.getNextValue();

		Connection con = null;
		PreparedStatement upstmt = null;
		PreparedStatement ipstmt = null;
		PreparedStatement spstmt = null;
		ResultSet rs = null;
		int effected = 0;
		try {
			con = cm.getConnection(POOL_NAME);

			// The expected current DB value; the update below succeeds only if the row still holds
			// exactly this value.
			freeSeq = currSequence.getEstimatedDBNextValue();
			upstmt = con.prepareStatement(updateCommand);
			// Moves the DB counter past a whole range, e.g. freeSeq 11, range 10, increment 1
			// stores 21 and this process owns 11..20.
			upstmt.setInt(
				1,
				freeSeq
					+ currSequence.getAllocationRange()
						* currSequence.getIncrementBy());
			upstmt.setString(2, resourceName);
			upstmt.setInt(3, freeSeq);
			effected = upstmt.executeUpdate();
			// No row matched: either another process moved the counter or the row does not exist
			// yet.
			if (effected == 0) {
				spstmt = con.prepareStatement(selectCommand);
				spstmt.setString(1, resourceName);
				rs = spstmt.executeQuery();
				if (rs.next()) {
					// There is already something here
					freeSeq = rs.getInt(1);
					// Records the actual DB value so the next retry updates against it; effected
					// stays 0, so this attempt returns 0 and the caller retries.
					currSequence.setEstimatedDBNextValue(freeSeq);

				} else // no row for this resource yet
					{
						// If another process inserts the same resource first, this insert fails,
						// the SQLException leaves effected at 0 and the caller retries.
						ipstmt = con.prepareStatement(insertCommand);
						ipstmt.setString(1, resourceName);
						// Stores the value after the first range, e.g. initial 1, range 10,
						// increment 1 stores 11 and this process owns 1..10.
						ipstmt.setInt(
							2,
							currSequence.getInitialValue()
								+ currSequence.getAllocationRange()
									* currSequence.getIncrementBy());
						effected = ipstmt.executeUpdate();
						freeSeq = currSequence.getInitialValue();
						currSequence.setNextRange(freeSeq);
					}
			} else {
				// the update succeeded, so the range starting at freeSeq is ours.
				currSequence.setNextRange(freeSeq);
			}

		} catch (SQLException e) {
			// Any failure yields 0 so getSequence retries instead of propagating the error.
			effected = 0;
			Logger.trace(
				LoggerContextInterface.DL_REPOSITORY,
				Logger.FINE,
				e,
				e.getMessage());
		} catch (Exception e) {
			effected = 0;
			Logger.trace(
				LoggerContextInterface.DL_REPOSITORY,
				Logger.FINE,
				e,
				e.getMessage());
		} finally {
			SafeClose.closeRS(rs);
			SafeClose.closeStatement(upstmt);
			SafeClose.closeStatement(ipstmt);
			SafeClose.closeStatement(spstmt);
			// Runs on every path so the pooled connection is returned even after an exception.
			cm.freeConnection(POOL_NAME, con);
			con = null;
		}
		// Only a row actually updated or inserted makes freeSeq ours.
		if (effected > 0)
			return freeSeq;
		else
			return 0;
	}

	/**
	 * Init the sql update, select and insert statements. This are calculated
	 * once and cached along the process life time for performance optimization
	 */
	private void initSQLCommands(
		String nextFreeSequenceColumn,
		String sequenceTable,
		String resourceNameColumn) {

		// select next_free_seq_num from PHONE_NO_SEQ where resources_num = ?

		selectCommand =
			new StringBuffer()
				.append("select ")
				.append(nextFreeSequenceColumn)
				.append(" from ")
				.append(sequenceTable)
				.append(" where ")
				.append(resourceNameColumn)
				.append("= ? ")
				.toString();

		// insert into PHONE_NO_SEQ (resource_name,next_free_seq_num) values(?,?)

		insertCommand =
			new StringBuffer()
				.append("insert into ")
				.append(sequenceTable)
				.append("(")
				.append(resourceNameColumn)
				.append(", ")
				.append(nextFreeSequenceColumn)
				.append(") values(?,?)")
				.toString();

		// update PHONE_NO_SEQ set next_free_seq_num= ? where resource_name= ? and next_free_seq_num= ?

		updateCommand =
			new StringBuffer()
				.append("update ")
				.append(sequenceTable)
				.append(" set ")
				.append(nextFreeSequenceColumn)
				.append("= ? where ")
				.append(resourceNameColumn)
				.append("= ? and ")
				.append(nextFreeSequenceColumn)
				.append("= ? ")
				.toString();
	}

	/**
	 * Delivers a resource name from the specified table and column
	 * At this point it is a concatenation of the table and column  name with ":"
	 */
	private String getResourceName(String table, String column) {
		// Example: table "ORDERS", column "ID" gives "ORDERS:ID".
		String resourceName =
			new StringBuffer().append(table).append(":").append(column).toString();
		return resourceName;
	}

	/**
	 * Gets the setting of the sequence that is based on the specified table
	 * and column
	 */
	private SequenceSettings getSequenceSettings(String table, String column) {
		String resourceName = getResourceName(table, column);
		return getSequenceSettings(resourceName);
	}

	/**
	 * Gets the setting of the sequence that is based on the resource name
	 * that is constructed using the resource/table/column.
	 * The setting is created here if it does not exist
	 */
	private SequenceSettings getSequenceSettings(String resourceName) {
		SequenceSettings sequenceSettings =
			sequencesSettings.get(resourceName);
		if (sequenceSettings == null) {
			sequenceSettings = new SequenceSettings();
			sequencesSettings.put(resourceName, sequenceSettings);
		}
		return sequenceSettings;
	}

	/**
	 * Rebuild the sequence for the given table. 
	 * This method assumes that all inserts to the tables are done 
	 * via the sequence manager.
	 */
	public void rebuildSequence(String tableName, String columnName) 
	  throws DataRepositoryException {
		/**
		 * 1. Get max value from table
		 * 2. Insert row for the sequence manager with this value
		 */
		String selectMax =
			new StringBuffer()
				.append("select max(")
				.append(columnName)
				.append(") from ")
				.append(tableName)
				.toString();

		PreparedStatement spstmt = null;
		PreparedStatement ipstmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			// Uses the pool set by setPool or init.
			con = cm.getConnection(POOL_NAME);
			spstmt = con.prepareStatement(selectMax);
			rs = spstmt.executeQuery();
			// JDBC getInt returns 0 for SQL NULL, so an empty table gives a stored next value of
			// 1.
			if (rs.next()) {
				// There is something here
				int freeSeq = rs.getInt(1);
				// Plain insert: if the resource row already exists this fails and is rethrown as
				// DataRepositoryException.
				ipstmt = con.prepareStatement(insertCommand);
				ipstmt.setString(1, getResourceName(tableName, columnName));
				ipstmt.setInt(2, freeSeq + 1);
				ipstmt.executeUpdate();
			}
		} catch (Exception e) {
			throw new DataRepositoryException(e);
		} finally {
			SafeClose.closeRS(rs);
			SafeClose.closeStatement(ipstmt);
			SafeClose.closeStatement(spstmt);
			cm.freeConnection(POOL_NAME, con);
			con = null;
		}
	}

	/**
	 * Objects of this type encapsulate the setting for a sequence. These 
	 * setting are used when a new sequence is created and predict the 
	 * next availble sequences. When the next availble sequences are used 
	 * up, the next value method returns 0 (isNextValueAvailable()==false), 
	 * then a call to the database should be made 
	 */
	private class SequenceSettings {
		private int m_allocationRange = 1;
		private int m_initialValue = 1;
		private int m_incrementBy = 1;
		private int m_nextValue = 0;
		private int m_allocated = 0;
		private int m_estimatedDBNextValue = 0;

		// ctor
		public SequenceSettings() {
			// Defaults are copied once here; later setDefaultSettings calls do not affect this
			// instance.
			m_allocationRange = m_defaultAllocationRange;
			m_incrementBy = m_defaultIncrementBy;
			m_initialValue = m_defaultInitialValue;
		}

		public int getAllocationRange() {
			return m_allocationRange;
		}

		public void setAllocationRange(int allocationRange) {
			m_allocationRange = allocationRange;
		}

		public int getIncrementBy() {
			return m_incrementBy;
		}

		public void setIncrementBy(int incrementBy) {
			m_incrementBy = incrementBy;
		}

		public int getInitialValue() {
			return m_initialValue;
		}

		public void setInitialValue(int initialValue) {
			m_initialValue = initialValue;
		}

		/**
		 * @return the next predicted value. Zero (0) is returned if all
		 * availble values are used. Otherwise, the next value is returned
		 * and the q counter is increased by m_incrementBy 
		 * (incrementBy can be negative in some weired cases)
		 */
		public synchronized int getNextValue() {
			//increament it

			if (isNextValueAvailable()) {
				// The value returned is the one before the increment, e.g. next 12, increment 1
				// returns 12 and leaves 13.
				int currentValue = m_nextValue;
				m_nextValue += m_incrementBy;
				return currentValue;
			}
			return 0;
		}

		/**
		 * Sets the allocated range for the specified starting value to be :  
		 * [startingValue..(startingValue+allocationRange*incrementBy))
		 * The starting value itself is already handed out by the caller.
		 */
		public void setNextRange(int startingValue) {
			// startingValue is returned by oneShot itself, so the cache starts one increment
			// later.
			m_nextValue = startingValue + m_incrementBy;
			// Exclusive end of the range, e.g. start 11, increment 1, range 10 gives next 12 and
			// end 21, so 12..20 come from the cache.
			m_allocated = startingValue + m_incrementBy * m_allocationRange;
		}

		/**
		 * test if the next value is available or the range is used up
		 */
		public boolean isNextValueAvailable() {
			// The direction is used in the below comparison to handle
			// negative increment by values as well as positive once.
			int direction = getDirection();
			// Multiplying by the direction lets one comparison cover increasing and decreasing
			// sequences.
			return direction * m_nextValue < direction * m_allocated;
		}

		public int getEstimatedDBNextValue() {
			int direction = getDirection();
			// The remembered DB value is used while the local cursor has not passed it.
			if (direction * m_nextValue <= direction * m_estimatedDBNextValue)
				return m_estimatedDBNextValue;
			// else the predicted value is greater
			return m_nextValue + m_incrementBy;

		}

		public void setEstimatedDBNextValue(int estimatedNextValue) {
			m_estimatedDBNextValue = estimatedNextValue;
		}

		private int getDirection() {
			// Gives +1 for positive and -1 for negative increments.
			return m_incrementBy / Math.abs(m_incrementBy);

		}

	}

}
