package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.backup.StsBackupManager;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsQueue;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * Contains data from STS units per entityiD+timeslice+table.<p>
 * When queue gets full it calls the Sts backup manager for backup.<p>
 * Every entry in the queue holds the data of one STS unit:<br>
 * three different instances of the contained per table type are represented - general, smartlink & correlation<br>
 */
public class StsQueue
{
	// single Singleton general table data queue instance
	private static StsQueue m_singletonDataQueue = null;

	// single Singleton smartlink table data queue instance
	private static StsQueue m_singletonSmartlinkDataQueue = null;

	// single Singleton correlation table data queue instance
	private static StsQueue m_singletonCorrelationDataQueue = null;

	// has statistics thread already started
	private static boolean m_isStatisticsThreadStarted = false;

	// data cells
	// key = unit unique id, starting with sliceStartTime + "_" + entityId + "_"
	private HashMap<String, DataCell> m_data = new HashMap<String, DataCell>();

	// Amount of data on the queue in bytes.
	private long m_queueTotalSize = 0;

	// Path of failures folder
	private String m_failuresFolder = null;

	// Maximum queue size in bytes
	private long m_queueMaxSize = 0;

	// Thread for statistics
	private StsStatisticsThread m_stsStatisticsThread;

	// is set ascending sort on queue
	private boolean m_isAscendingSort;

	// queue delay manager
	private StsDelay m_delayManager;

	// queue backup manager
	private StsBackupManager m_backupManager;

	// For this queue data type (general/ smartlink/ correlation)
	private StsQueueType m_dataQueueType;

	/**
	 * Constructor
	 * @throws PssInternalException
	 */
	protected StsQueue() throws PssInternalException
	{
		// The thread is created with every queue, but it is started only once across all queues.
		m_stsStatisticsThread = new StsStatisticsThread(true);
		m_queueMaxSize = StsRegistrySettings.getInstance().getSettingLong("queue-max-size");
	}

	/**
	 * method to reset general data queue
	 * @throws PssInternalException
	 */
	public static synchronized void clearGeneralInstance() throws PssInternalException
	{
		// The next getGeneralInstance call builds a new queue; holders of the old one keep using
		// it.
		m_singletonDataQueue = null;
	}

	/**
	 * method to reset smartlink data queue
	 * @throws PssInternalException
	 */
	public static synchronized void clearSmartlinkInstance() throws PssInternalException
	{
		m_singletonSmartlinkDataQueue = null;
	}

	/**
	 * method to reset correlation data queue
	 * @throws PssInternalException
	 */
	public static synchronized void clearCorrelationInstance() throws PssInternalException
	{
		m_singletonCorrelationDataQueue = null;
	}

	/**
	 * Return the singleton instance of general type queue
	 * @return
	 * @throws PssInternalException
	 */
	public static synchronized StsQueue getGeneralInstance() throws PssInternalException
	{
		if (m_singletonDataQueue == null)
		{
			StsQueue stsQueue = new StsQueue();

			// queue common configuration
			stsQueue.m_failuresFolder = "./infra/sts/failures/general";
			stsQueue.m_dataQueueType = StsQueueType.GENERAL;
			stsQueue.m_isAscendingSort = true;
			stsQueue.m_delayManager = new StsDelay("general-threshold-delay");
			stsQueue.m_backupManager = new StsBackupManager(stsQueue, "./infra/sts/backup/general");

			m_singletonDataQueue = stsQueue;
		}
		return m_singletonDataQueue;
	}

	/**
	 * Return the singleton instance of smartlink type queue
	 * @return
	 * @throws PssInternalException
	 */
	public static synchronized StsQueue getSmartlinkInstance() throws PssInternalException
	{
		if (m_singletonSmartlinkDataQueue == null)
		{
			StsQueue stsQueue = new StsQueue();

			// queue common configuration
			stsQueue.m_failuresFolder = "./infra/sts/failures/smartlink";
			stsQueue.m_dataQueueType = StsQueueType.SMARTLINK;
			// Smartlink is the only queue that is not set to ascending sort.
			stsQueue.m_isAscendingSort = false;
			stsQueue.m_delayManager = new StsDelay("smartlink-threshold-delay");
			stsQueue.m_backupManager = new StsBackupManager(stsQueue, "./infra/sts/backup/smartlink");

			m_singletonSmartlinkDataQueue = stsQueue;
		}
		return m_singletonSmartlinkDataQueue;
	}

	/**
	 * Return the singleton instance of correlation type queue
	 * @return
	 * @throws PssInternalException
	 */
	public static synchronized StsQueue getCorrelationInstance() throws PssInternalException
	{
		if (m_singletonCorrelationDataQueue == null)
		{
			StsQueue stsQueue = new StsQueue();

			// queue common configuration
			stsQueue.m_failuresFolder = "./infra/sts/failures/correlation";
			stsQueue.m_dataQueueType = StsQueueType.CORRELATION;
			stsQueue.m_isAscendingSort = true;
			// Correlation passes no key, so delay tracking is turned off for this queue.
			stsQueue.m_delayManager = new StsDelay(null);
			stsQueue.m_backupManager = new StsBackupManager(stsQueue, "./infra/sts/backup/correlation");

			m_singletonCorrelationDataQueue = stsQueue;
		}
		return m_singletonCorrelationDataQueue;
	}

	/**
	 * type
	 */
	public String getType()
	{
		// Any type other than general or correlation is reported as smartlink.
		if (m_dataQueueType.equals(StsQueueType.GENERAL)) return "General";

		if (m_dataQueueType.equals(StsQueueType.CORRELATION)) return "Correlation";

		return "Smartlink";
	}

	/**
	 * getSliceTime
	 * @param p_uniqueId
	 * @return time
	 * @throws PssInternalException
	 */
	public static long getSliceTime(String p_uniqueId) throws PssInternalException
	{

		// time separator in uniqueId
		int i = p_uniqueId.indexOf("_");
		// The text before the first underscore must be the slice time, parsed as a long.
		if (i == -1) { throw new InfraException(null, "Invalid unique id, separator not found in " + p_uniqueId); }

		String token = p_uniqueId.substring(0, i);

		try
		{
			return Long.parseLong(token);
		}
		catch (NumberFormatException e)
		{
			throw new InfraException(null, "Invalid unique id " + " " + p_uniqueId + " parse failed for " + token);
		}
	}

	/**
	 * getEntityId
	 * @param p_uniqueId
	 * @return EntityId
	 * @throws PssInternalException
	 */
	public static int getEntityId(String p_uniqueId, long p_sliceTime) throws PssInternalException
	{

		// length of time (belongs to key length for timeslice+entityiid)
		String timePrefix = "" + p_sliceTime + "_";

		// need to look for entity separator starting from char after time separator
		int i = p_uniqueId.indexOf("_", timePrefix.length());
		if (i == -1) { throw new InfraException(null, "Invalid entity id , separator not found in " + p_uniqueId); }

		String token = p_uniqueId.substring(timePrefix.length(), i);

		try
		{
			return Integer.parseInt(token);
		}
		catch (NumberFormatException e)
		{
			throw new InfraException(null, "Invalid unique id " + p_uniqueId + " parse failed for " + token);
		}
	}

	/**
	 * Add all entries under key = entityId + timestamp for certain table
	 * @param p_uniqueId
	 * @param p_data
	 * @throws PssInternalException
	 */
	public synchronized void addToQueue(String p_uniqueId, byte[] p_data) throws PssInternalException
	{
		// The flag is static but checked under this instance's lock, so two queues adding at once
		// could both start the thread.
		if (!m_isStatisticsThreadStarted)
		{
			// start the statistics thread on first add
			m_stsStatisticsThread.start();
			m_isStatisticsThreadStarted = true;
		}
		// When the queue is full it is backed up before the add, and the new data is then added
		// anyway.
		if (isFull(p_data.length))
		{
			StsLogger.getQueue().config("1001350", "Queue is full, performing backup.", new String[] { m_dataQueueType.toString() });
			backup();
		}

		long sliceStartTime = getSliceTime(p_uniqueId);

		int entityId = getEntityId(p_uniqueId, sliceStartTime);

		// logic of delay monitoring
		m_delayManager.calculateUnitDelay(sliceStartTime, entityId);

		// create instance per received data as part of unique STS table

		DataCell dataCell = new DataCell(p_data);
		// An existing id is overwritten, but its old size is not subtracted, so the total grows
		// beyond the bytes actually held.
		m_data.put(p_uniqueId, dataCell);

		// size of all entries
		m_queueTotalSize += p_data.length;

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
			StsLogger.getQueue().finer(p_data.length + " bytes were added to " + getType() + " queue.");

		// add statistics for queue add
		StsStatisticsQueue.add(p_data.length, m_dataQueueType, entityId);
	}

	/**
	 * Removes certain entry from the queue.
	 * @param p_uniqueId
	 * @return the removed entry, or null if not found
	 */
	public synchronized DataCell removeFromQueue(String p_uniqueId) throws PssInternalException
	{
		DataCell dataCell = m_data.get(p_uniqueId);
		if (dataCell != null)
		{
			// Current queue size decrease
			m_queueTotalSize -= dataCell.getData().length;

			m_data.remove(p_uniqueId);

			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
				StsLogger.getQueue().finer(dataCell.getData().length + " bytes were removed from " + getType() + " queue.");
			return dataCell;
		}

		return null;
	}

	/**
	 * check if added will fill and return true
	 * @param dataSize
	 * @return
	 * @throws PssInternalException
	 */
	private boolean isFull(int dataSize) throws PssInternalException
	{
		// Reaching the maximum exactly also counts as full. For example, 900 + 100 against a
		// maximum of 1000 is full.
		if (m_queueTotalSize + dataSize < m_queueMaxSize)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * return the percent of queue instance capacity - which would be achieved if according
	 * to current situation an amount of data equal to "dataSize" was inserted to queue
	 * @param dataSize
	 * @return used capacity in percent
	 * @throws PssInternalException
	 */
	public int getCurrentCapacityPercentSimulateAdd(int dataSize) throws PssInternalException
	{
		double simulatedQueueSize = m_queueTotalSize + dataSize;
		// The result is not capped at 100. For example, 1500 bytes against a maximum of 1000 gives
		// 150.
		double capacityPercent = 100 * simulatedQueueSize / m_queueMaxSize;
		return (int) capacityPercent;
	}

	/**
	 * send DataQueue (synchronized) through <out> - blocking
	 * @param out
	 * @param timeSlice
	 * @param timeIntervals
	 * @throws PssInternalException
	 */
	public synchronized void sendQueue(OutputStream out, Long timeSlice, Integer timeIntervals) throws PssInternalException
	{
		new DataQueueSender(this, out).sendQueue(timeSlice, timeIntervals);
		// The maximum delay is reset after each send, so it covers one send interval.
		m_delayManager.reset();
	}

	/**
	 * Back up the current Sts queue
	 */
	public synchronized void backup()
	{
		m_backupManager.backup();
	}

	/**
	 * getBackup
	 * @return
	 */
	public StsBackupManager getBackup()
	{
		return m_backupManager;
	}

	/**
	 * getSizeBytes - in bytes
	 * @return
	 */
	public long getSizeBytes()
	{
		return m_queueTotalSize;
	}

	/**
	 * getInternalData
	 * @return
	 */
	public HashMap<String, DataCell> getInternalData()
	{
		// Returns the live map without copying it, so callers must synchronize on this queue while
		// using it.
		return m_data;
	}

	/**
	 * return is set ascending sort on queue
	 * @return
	 */
	public boolean isAscending()
	{
		return m_isAscendingSort;
	}

	/**
	 * getFailuresFolder
	 * @return
	 */
	public String getFailuresFolder()
	{
		return m_failuresFolder;
	}

	/**
	 * getStsDelay
	 * @return
	 */
	public StsDelay getStsDelay()
	{
		return m_delayManager;
	}

}
