package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

/**
 * The settings of a multi threads queue: how many elements it holds, whether it has an urgent
 * lane, and for each lane the bulk size, the time after which a partial bulk goes, and the
 * number of worker threads.
 */
public class MTQConfig
{
	private int m_maxElements;
	private boolean m_urgentSupport;
	private int m_regularBulkSize;
	private int m_urgentBulkSize;
	private long m_regularBulkTimeout;
	private long m_urgentBulkTimeout;
	private int m_regularThreadPoolLimit;
	private int m_urgentThreadPoolLimit;

	/**
	 * Every value is stored as given. Nothing here checks ranges, or whether the urgent values
	 * matter when urgentSupport is false.
	 */
	public MTQConfig(int maxElements, boolean urgentSupport, int regularBulkSize, int urgentBulkSize,
			long regularBulkTimeout, long urgentBulkTimeout, int regularThreadPoolLimit, int urgentThreadPoolLimit)
	{
		m_maxElements = maxElements;
		m_urgentSupport = urgentSupport;
		m_regularBulkSize = regularBulkSize;
		m_urgentBulkSize = urgentBulkSize;
		m_regularBulkTimeout = regularBulkTimeout;
		m_urgentBulkTimeout = urgentBulkTimeout;
		m_regularThreadPoolLimit = regularThreadPoolLimit;
		m_urgentThreadPoolLimit = urgentThreadPoolLimit;
	}

	/**
	 * There are no setters, so a config never changes after it is built and can be shared between
	 * threads.
	 */
	public int getMaxElements() { return m_maxElements; }

	public boolean getUrgentSupport() { return m_urgentSupport; }

	public int getRegularBulkSize() { return m_regularBulkSize; }

	public int getUrgentBulkSize() { return m_urgentBulkSize; }

	public long getRegularBulkTimeout() { return m_regularBulkTimeout; }

	public long getUrgentBulkTimeout() { return m_urgentBulkTimeout; }

	public int getRegularThreadPoolLimit() { return m_regularThreadPoolLimit; }

	public int getUrgentThreadPoolLimit() { return m_urgentThreadPoolLimit; }
}
